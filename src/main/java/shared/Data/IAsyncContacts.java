package shared.Data;

/**
 * Receives the result of an asynchronous phone-contacts load.
 */
public interface IAsyncContacts {
	public void IAsyncContactsSucces(CAsyncContactsQueryResult cACQR);
}
