package air.kukulive.mailnow;

import com.amazon.device.messaging.ADMMessageReceiver;

public class SampleADMMessageReceiver extends ADMMessageReceiver {

    /**
     * Checked by reflection so the app still loads on devices that do not provide the ADM library.
     */
    public static final boolean IS_ADM_AVAILABLE = isClassAvailable("com.amazon.device.messaging.ADM");

    /**
     * ADMv2 is assumed only when ADM itself is present and the job handler base class also exists.
     */
    public static final boolean IS_ADM_V2 = IS_ADM_AVAILABLE && isClassAvailable("com.amazon.device.messaging.ADMMessageHandlerJobBase");

    // Class name of the ADM runtime.
    public static final String ADM_CLASSNAME = "com.amazon.device.messaging.ADM";

    // Class name of the ADMv2 job handler base.
    public static final String ADMV2_HANDLER = "com.amazon.device.messaging.ADMMessageHandlerJobBase";

    // Job id for the ADMv2 job service (must be unique for all jobs in the app).
    public static final int JOB_ID = 1324124;

    /**
     * Utility function to evaluate whether there's a class available on the runtime.
     * @param clazz class name in string.
     * @return true if the class is available to the runtime, otherwise false.
     */
    private static boolean isClassAvailable(String clazz) {
        try {
            // Only ClassNotFoundException counts as absent.
            Class.forName(clazz);
        } catch (ClassNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * ADM サービスの登録を行います
     *
     */		
    public SampleADMMessageReceiver() {
        // The service-based handler is always registered. The job handler is added only when ADMv2
        // is available.
        super(SampleADMMessageHandler.class);
        // For ADMv2 service
        if (IS_ADM_V2) {
            registerJobServiceClass(SampleADMMessageHandlerJobBase.class, JOB_ID);
        }
    }
}
