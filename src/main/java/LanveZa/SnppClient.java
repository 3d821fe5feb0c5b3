/*
 * Runs an SNPP paging session over TCP, with remote port 444 set in the constructor. connect,
 * disconnect, reset, sendPage and queueCommand all pass through performAction, which admits one
 * action at a time, then handles any pending error and marks the client idle. sendCommand sends a
 * line and reads replies until a reply code ends the command. Sending a page first opens the
 * session if needed, which sends LOGI and CALL when those ids are set, then issues PAGE, MESS or
 * DATA with the text, and SEND. Events reach a ProtocolListener only when the socket or owner
 * object implements it.
 */
package LanveZa;

public class SnppClient extends TcpClient
{
    public SnppClient(Object sock, Object sink)
    {
        super(sock,sink);
        // Stays null unless sock implements ProtocolListener; with no listener, forwarded events
        // are discarded.
        if(sock instanceof ProtocolListener){
            listener = (ProtocolListener) sock;
        }
        setMode(defaultMode);
        setSynchronous(true);
        // An EncodingException from setRemotePort is ignored, so construction still succeeds.
        try
        {
            setRemotePort( 444 );
        }
        catch(EncodingException e)
        {
        }
        clearFields();
    }

    @Override
    public void setOwner(Object obj)
    {
        if(obj instanceof ProtocolListener){
            listener = (ProtocolListener) obj;
        }
        super.setOwner(obj);
    }

    @Override
    protected String config(ConfigProperty c)
    {
        // Handles SingleLineMessage and LoginId here and passes any other property to the base
        // class; a get returns the value as text and a set returns an empty string.
        String name = "";
        if(c.is("SingleLineMessage"))
		{
			if(c.isGet())
				name += singleLineMode;
		    else
				singleLineMode = c.getBoolean();
		}
		else
		if(c.is("LoginId"))
		{
			if(c.isGet())
				name += loginId;
			else
				loginId = c.getValue();
		}
		else
		{
			return super.config(c);
		}
        return name;
    }

    public void connect()
        throws EncodingException
    {
        // Action codes used by performAction: 1 open session, 2 close, 3 open and send a page, 4
        // clear fields, 5 send the queued command.
        runAction(1);
    }

    @Override
    public void disconnect()
        throws EncodingException
    {
        runAction(2);
    }

    public void reset()
        throws EncodingException
    {
        runAction(4);
    }

    public void sendPage()
        throws EncodingException
    {
        runAction(3);
    }

    void sendCommand(String cmd)
        throws EncodingException
    {
        // A null command is not echoed to the listener; openSession passes null just after
        // connecting.
        if(cmd != null)
            onMessage(0, cmd);
        exchange(cmd, "\r\n");
        boolean error = false;
        do
        {
            onMessage(1, reply);
            if(reply.length() > 0) {
				// 1xx and 214 replies are followed by more lines; other 2xx, 3xx, 8xx and 9xx replies end the command
				char digit = reply.charAt(0);
				switch(digit)
				{
				case '1':
					break;

				case '2':
					if(!reply.startsWith("214"))
						return;
					break;

				case '3':
				case '8':
				case '9':
					return;

				// A reply starting with 4, 5, 6, 7 or any other character lands here, so e.g. '550
				// ...' throws code 321 with the reply text; an empty reply does the same.
				case '5':
				case '6':
				case '7':
				default:
					error = true;
					break;
				}
			} else {
				error = true;
			}
            if(error)
            {
                throw new EncodingException(321, "SNPP protocol error. " + reply + ".");
            } else
            {
                readReply();
            }
        } while(true);
    }

    private void submitPage()
        throws EncodingException
    {
        // This runs after openSession, so a missing pager id fails with 324 on an open connection
        // before PAGE is sent.
        if(pagerId.length() == 0)
            throw new EncodingException(324, "Please specify a pagerId.");
        sendCommand("PAGE " + pagerId);
        if(singleLineMode)
            sendCommand("MESS " + message);
        else
        {
            // In multi-line mode the text is followed by a line holding only a dot.
            sendCommand("DATA");
            sendCommand(message + "\r\n.");
        }
        sendCommand("SEND");
    }

    private void clearFields()
    {
        // loginId and singleLineMode are kept, so reset clears only the page fields and the queued
        // command.
        pagerId = "";
        message = "";
        callerId = "";
        pendingCommand = "";
    }

    private void openSession()
        throws EncodingException
    {
        // Does nothing when already connected, so sendPage reuses an open session and skips the
        // setup commands.
        if(!isConnected())
        {
            onMessage(2, "Connecting to SNPP server.");
            openConnection();
            try
            {
                sendCommand(null);
                if(loginId.length() > 0)
                    sendCommand("LOGI " + loginId);
                if(callerId.length() > 0)
                    sendCommand("CALL " + callerId);
            }
            catch(EncodingException e)
            {
                // On any setup failure the session is closed, errors from that close are ignored,
                // and the original exception is rethrown.
                try
                {
                    closeSession();
                }
                catch(EncodingException ignored) { }
                throw e;
            }
        }
    }

    private void closeSession()
        throws EncodingException
    {
        if(isConnected())
            try
            {
                onMessage(2, "Forcing disconnection from SNPP server.");
                sendCommand("QUIT");
            }
            finally
            {
                // Runs even if QUIT fails, so the client is marked disconnected afterwards.
                setConnected(false);
            }
    }

    public boolean isIdle()
    {
        return actionState == 0;
    }

    public void runAction(int actionCode)
        throws EncodingException
    {
        performAction(actionCode);
    }

    private void performAction(int actionCode)
        throws EncodingException
    {
        // Code 0 only pumps events and bypasses the busy check, so it can run while another action
        // is active.
        if(actionCode == 0)
        {
            doEvents();
            return;
        }
        synchronized(actionLock)
        {
            // The busy check and the claim on actionState happen under one lock, so a second
            // concurrent action fails with 323 instead of interleaving.
            if(actionState != 0)
                throw new EncodingException(323, "Busy performing current action.");
            beginAction();
            actionState = actionCode;
        }
        try
        {
            switch(actionCode)
            {
            case 1:
                openSession();
                break;

            case 2:
                closeSession();
                break;

            case 3:
                openSession();
                submitPage();
                break;

            case 4:
                clearFields();
                break;

            case 5:
                if(pendingCommand.length() > 0)
                    sendCommand(pendingCommand);
                break;
            }
        }
        finally
        {
			synchronized(actionLock)
            {
                try
                {
                    // A pending error with code 201 first triggers abort(false, false), whose own
                    // failure is ignored; handlePendingError runs for any pending error, and the
                    // inner finally returns actionState to 0 and calls endAction even if it
                    // throws.
                    if(pendingError != null)
                    {
                        if(pendingError.getCode() == 201)
                            try
                            {
                                abort(false, false);
                            }
                            catch(EncodingException ignored) { }
                        handlePendingError();
                    }
                }
                finally
                {
                    actionState = 0;
                    endAction();
                }
            }
        }
    }

    public String getResponse()
    {
        return getLastReply();
    }

    public void sendRawCommand(String s)
        throws EncodingException
    {
        try
        {
            // Sends the line directly, bypassing performAction and its busy check.
            sendLine(s);
        }
        catch(EncodingException encodingException)
        {
            throw encodingException;
        }
    }

    public int getResponseCode()
    {
        return getLastReplyCode();
    }

    public void setTimeout(int seconds)
        throws EncodingException
    {
        super.setTimeout(seconds);
    }

    public String getPagerId()
    {
        return pagerId;
    }

    public void setPagerId(String s)
    {
        // null becomes an empty string, keeping the length checks in submitPage and openSession
        // from seeing null.
        pagerId = s != null ? s : "";
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage(String s)
    {
        message = s != null ? s : "";
    }

    public String getCallerId()
    {
        return callerId;
    }

    public void setCallerId(String s)
    {
        callerId = s != null ? s : "";
    }

    public void queueCommand(String s)
        throws EncodingException
    {
        // Stores the command and sends it at once as action 5; an empty string sends nothing.
        pendingCommand = s != null ? s : "";
        performAction(5);
    }

    @Override
    public void onEntry(String s, int i, String s1, String s2)
    {
        if(listener != null)
            listener.onEntry(s, i, s1);
    }

    @Override
    public void onConnected(int resultCode, String message)
    {
        // A nonzero result code is reported as error 322 rather than thrown.
        if(resultCode == 0)
            onMessage(2, "Connected.");
        else
            reportError(new EncodingException(322, "Error communicating with server."));
    }

    @Override
    public void onDisconnected(int resultCode, String message)
    {
        if(resultCode == 0)
            onMessage(2, "Disconnected.");
        else
            reportError(new EncodingException(322, "Error communicating with server."));
    }

    @Override
    public void onMessage(int msgType, String text)
    {
        if(listener != null)
            listener.onMessage(msgType, text);
    }

    @Override
    public void onStatus(int msgType, String text)
    {
        if(listener != null)
            listener.onStatus(msgType, text);
    }

    private ProtocolListener listener = null;
    /**
     * 0 when idle, otherwise the code of the running action; performAction writes it only under
     * actionLock.
     */
    private int actionState = 0;
    private String pendingCommand = "";
    private String callerId = "";
    private String loginId = "";
    private String message = "";
    private String pagerId = "";
    private boolean singleLineMode = false;
}
