package shared.MobileVoip;

/**
 * Collects, per broadcast action, the receiver that handles it.
 */
public interface BroadcastSubscription {
    void Add(String sAction, MobileApplicationBroadcastReceiver.IntentReceiver intentReceiver);
}
