/*
 * Declares a control that starts a test against a target with a given SMTP server, can cancel it,
 * and reports the outcome as a FailedInfo and as text. ETestState gives each state a fixed int id
 * so it can travel as a number and be rebuilt with parse.
 */
package solredor.MobileVoip.controls;

import GarleLin.Test.ITest;

import java.security.InvalidParameterException;

public interface TestControl extends ITest
{
    /**
     * Plain holder of a test's failure details. Its constructor has no modifier, so only code in
     * this package can create one.
     */
    class FailedInfo
    {
        public boolean mConnectionPossible;
        public boolean mAudioPossible;
        public String mEmailAddress;
        public String mReportDataSubject;
        public String mReportDataBody;
        
        FailedInfo(boolean connectionPossible, boolean audioPossible, String emailAddress, 
                   String reportDataSubject, String reportDataBody)
        {
            mConnectionPossible = connectionPossible;
            mAudioPossible = audioPossible;
            mEmailAddress = emailAddress;
            mReportDataSubject = reportDataSubject;
            mReportDataBody = reportDataBody;
        }
    }
    
    public enum ETestState {
        idle(0), inStep(1), finished_failed(2), finished_success(3);

        private final int id;

        ETestState(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        /**
         * Linear scan over the four states; an id outside 0 to 3, such as parse(4), throws
         * InvalidParameterException rather than returning null.
         */
        public static ETestState parse(int id) {

            ETestState t = null;
            // Loop through the possible statuses
            for (ETestState c : ETestState.values()) {
                if (c.getId() == id) {
                    t = c;
                    break;
                }
            }
            if (t == null)
                throw new InvalidParameterException();
            return t;
        }
    }
    
    public static final String BROADCASTID_TEST_CHANGED = "solredor.MobileVoip.BroadCastId.TEST_CHANGED";
    public static final String VALUE_TEST_STATE = "solredor.MobileVoip.Value.TEST_STATE";
    
    public void StartTest(String target, String smtp_server);
    public void Cancel();
    public FailedInfo getFailedInfo();
    public String getTestInfo();
}
