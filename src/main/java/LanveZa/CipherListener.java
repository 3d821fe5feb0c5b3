package LanveZa;

/**
 Receives error and progress events.
*/
public interface CipherListener
{
    /**
     Handles an error.
     
     @param errorCode Error code.
     @param errorMessage Error message.
     */
    void onError( int errorCode, String errorMessage );
    
    /**
     Reports progress.
     
	 @param processId Process id.
     @param percentDone Percentage done value.
     */
    void onProgress( long processId, int percentDone );
}
