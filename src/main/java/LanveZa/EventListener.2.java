package LanveZa;

/**
 Receives error and progress events.
*/
public interface EventListener
{
    /**
     Handles an error.
     
     @param errorCode Error code.
     @param errorMessage Error message.
     */
    void onError( int errorCode, String errorMessage );
	
	/**
     Reports progress.
     
	 @param type Operation type.
     @param percentDone Percentage done value.
     */
    void onProgress( long type, int percentDone );
}
