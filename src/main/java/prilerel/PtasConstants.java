/*
 * Shared values used by the PTAS handlers and requests: the retry cap, capability bit flags, CUPS
 * states and data kinds, and minimum reply lengths.
 */
package prilerel;

public class PtasConstants {    
    /**
     * stopWithException reports failure once its counter reaches this, allowing two restarts
     * before giving up.
     */
    public static final int MaxRetryTimes = 3;
    
    public static final byte DEFAULT_CHANNEL_NUMBER = (byte) 0x00;
    
    public static final byte PTAS_CAPAB_NONE        = (byte) 0x00;
    public static final byte PTAS_CAPAB_CPU         = (byte) 0x01;
    public static final byte PTAS_CAPAB_MEM         = (byte) 0x02;
    
    public static final byte PTAS_CAPAB_NET         = (byte) 0x04;
    public static final byte PTAS_CAPAB_STORAGE     = (byte) 0x08;
    /**
     * The OR of the four capability bits: 0x01|0x02|0x04|0x08 = 0x0F.
     */
    public static final byte PTAS_CAPAB_ALL         = (byte) 0x0F;    
    
    /**
     * States are single byte codes; the error state is 0xFF.
     */
    public static final byte PTAS_STATE_UNINITIALIZED = 0X00;
    public static final byte PTAS_STATE_INITIALIZED   = 0X01;
    public static final byte PTAS_STATE_RUNNING       = 0X02; 
    public static final byte PTAS_STATE_IDLE          = 0X03;
    public static final byte PTAS_STATE_ERROR         = (byte)0XFF;
    
    public static final byte PTAS_CUPSDATA_STATIC     = 0X01;
    public static final byte PTAS_CUPSDATA_DYNAMIC    = 0X02;
    public static final byte PTAS_CUPSDATA_VALUE      = 0X03;
    
    /**
     * The minimum reply lengths the response handlers check.
     */
    public static final int PTAS_STATIC_DATA_LEN      = 39;
    /**
     * 21 is four 4-byte counters (16 bytes) plus five single-byte readings, as
     * CUPSPowerMeasurementHandler parses them.
     */
    public static final int PTAS_DYNAMIC_DATA_LEN     = 21;
    public static final int PTAS_CUPS_DATA_LEN        = 1;
    
    /**
     * One byte each for the CPU, memory, storage and network factors that GetLoadfactorsHandler
     * reads.
     */
    public static final int PTAS_LOADFACTOR_LEN       = 4;
}
