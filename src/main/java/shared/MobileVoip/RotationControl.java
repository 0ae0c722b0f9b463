package shared.MobileVoip;

/**
 * Decides whether the screen may rotate.
 */
public interface RotationControl
{
   public boolean RotationAllowed();
}
