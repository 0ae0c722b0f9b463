package solredor.MobileVoip;

import org.junit.Test;

import GarleLin.UserAccount.IUserAccount;
import shared.MobileVoip.MobileApplication;
import solredor.MobileVoip.ui.activities.MainActivity;

import static org.junit.Assert.assertEquals;

public class StartTest extends AppRun
{
   @Test
   public void firstStartEndsOnMainScreenLoggedOff()
   {
      MainActivity main = startFirstTime();
      idle(2);
      assertEquals(IUserAccount.UserState.LoggedOff, MobileApplication.instance.mUserControl.GetCurrentUserState());
   }
}
