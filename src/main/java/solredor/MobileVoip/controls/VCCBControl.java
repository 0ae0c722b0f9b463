/*
 * Defines the contract for starting and stopping the VCCB service and reporting its lifecycle
 * state. Start receives sixteen service interfaces in one call and reports success as a boolean.
 * Stop ends the service, and GetVCCBState exposes the current EVCCBState.
 */
package solredor.MobileVoip.controls;

import GarleLin.CallControl.ICallControl;
import GarleLin.Charge.ICharge;
import GarleLin.Chat.IChat;
import GarleLin.Chat.IStorage;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.Connections.IConnections;
import GarleLin.LocalAccess.ILocalAccess;
import GarleLin.Media.IMedia;
import GarleLin.Notibox.INotiboxMessage;
import GarleLin.P2P.IP2P;
import GarleLin.Payment.IPayment;
import GarleLin.Phone2PhoneControl.IPhone2PhoneControl;
import GarleLin.Sms.ISms;
import GarleLin.Test.ITest;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAlert.IUserAlert;

import java.security.InvalidParameterException;

public interface VCCBControl
{
	/**
	 * Lifecycle states with stable integer ids 0 to 4 that match declaration order, so a state can
	 * travel as a plain int and be turned back into a constant with parse.
	 */
	public enum EVCCBState
	{
		Unstarted(0),
		Starting(1),
		Started(2),
		Stopping(3),
		Stopped(4);

		private final int id;

		private EVCCBState(int id)
		{
			this.id = id;
		}

		public int getId()
		{
			return id;
		}

		/**
		 * Maps an id back to its state, for example 3 gives Stopping; any id outside 0 to 4 throws
		 * InvalidParameterException rather than returning null.
		 */
		public static EVCCBState parse(int id)
		{
			EVCCBState ret;
			switch (id)
			{
				case 0:
				ret = Unstarted;
				break;

				case 1:
				ret = Starting;
				break;

				case 2:
				ret = Started;
				break;

				case 3:
				ret = Stopping;
				break;

				case 4:
				ret = Stopped;
				break;

				default:
				throw new InvalidParameterException();
			}
			return ret;
		}
	}

	public static final String BROADCASTID_VCCB_STATE = "solredor.MobileVoip.Value.VCCB_STATE";
	public static final String VALUE_CURRENT_VCCB_STATE = "solredor.MobileVoip.Value.CURRENT_STATE";

	public boolean Start(ICallControl pCallControl, IConnections pConnections, IUserAlert pUserAlert, IConfigurationStorage pConfigurationStorage, IMedia pMedia, IUserAccount pUserAccount, IP2P pP2P, IChat pChat, IStorage pStorage, ICharge pCharge, IPhone2PhoneControl pPhone2PhoneManagement, ISms pSms, ILocalAccess pLocalAccess, ITest pTest,INotiboxMessage pNotibox, IPayment pPayment);
	public boolean Stop();

	public EVCCBState GetVCCBState();
}
