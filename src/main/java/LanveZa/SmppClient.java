package LanveZa;

import java.util.Vector;

/**
 * SMPP Client
 * 
 */
public class SmppClient extends TcpClient {
	
	// connection parameters
	private String userId = "";
	private String password = "";	
	// 0 = SMPP, 1 = CIMD2
	private int protocolMode = 0;
	
	// version
	public static final byte[] interfaceVersions = { 0x50, 0x34, 0x33 };
	private int smppVersion = 0;
	
	// connection state
	private boolean connected = false;
	
	public static final String[] serviceTypes = {"",
		"CMT", "CPT", "VMN", "VMA", "WAP", "USSD", "CBS" };
	private int serviceTypeIndex = 0;
	private String systemType = ""; 
	private int sourceTon = 0;
	private int destTon = 0;	
	private int sourceNpi = 1;	
	private int destNpi	= 1;

	// recipients
	// a recipient value of 0 is a mobile address,
	// any other value is a distribution list
	private Vector recipients = new Vector();

	// priority
	public static final int[] priorityValues = { 1, 2 };
	
	// esm coding
	// in/out messages use this coding
	private int messageMode = 0;
	public static final int[] esmClassBits = 
		{0x00, 0x04, 0x20 };
	private int messageType = 0;

	// esm GSM/ANSI
	private int ansiFeatures = 0;
	private int gsmFeatures = 0;

	// delivery flags
	private int mcReceipt = 0;
	private int smeAcknowledgement = 0;
	private boolean intermediateNotification = false;
	private String sourceAddress = "";

	// other parameters
	private String callbackNumber = "";		
	private String localHost = "";
	private int messagePriority = 1;
	private int protocolId = 0;
	private int dataCoding = 0;
	private String lastMessageId = "";

	// IO
	private byte[] receiveBuffer = EMPTY_BYTES;
	private byte[] responseBuffer = EMPTY_BYTES;
	private byte[] headerBuffer = new byte[0x10];
	private int receivedCount = 0;
	private int expectedLength = 0;
	private PduBuffer pdu;
	private int commandId = 0;
	private int commandStatus = 0;
	private int responseSequence = 0;
	private int receiveState = 0;
	private int sequenceNumber = 1;
	private boolean sync = true;
	private boolean waitingForResponse = false;
	private int pendingCommand = 0;
	private static final byte[] zeroHeader = { 0, 0, 0, 0 };
	
	// message in
	private String addressRange = "";
	private int bindMode = 0;	
	private String messageInServiceType = "";
	private byte messageInSourceTon = 0;
	private byte messageInSourceNpi = 0;
	private String messageInSourceAddress = "";
	private byte messageInDestTon = 0;
	private byte messageInDestNpi = 0;
	private String messageInDestAddress = "";
	private byte messageInEsmClass = 0;
	private byte messageInProtocolId = 0;
	private byte messageInPriority = 0;
	private String messageInScheduledDelivery = "";
	private String messageInValidityPeriod = "";
	private byte messageInRegisteredDelivery = 0;
	private boolean messageInReplaceIfPresent = false;
	private byte messageInDataCoding = 0;
	private byte messageInSmDefaultMsgId = 0;
	private String messageInMessage = "";
	private int messageInError = 0;	
	private String messageInTimestamp = "";
	private String messageInReceiptedMessageId = "";
	private String customTlv = "";
	
	// message submission
	private boolean splitLargeMessages = false;
	private int splitMessageMethod = 0;
	private int messageReference = 0;
	private boolean sendSubmitPdu = true;
	private byte[] udhBytes = EMPTY_BYTES;
    private int subAddress = 0;
	
	// CIMD
	private ByteQueue frameBuffer = new ByteQueue();
	private Vector pendingResponses = new Vector();
	private String waitForBanner = "";

	// delivery report
	private int statusReportRequest = 0;

	// other variables
	private SmppListener listener = null;
	
	/**
	 * Constructor
	 */
	public SmppClient(Object listener, Object isLoggingEnabled) {
		super(listener, isLoggingEnabled);
		
		// initialize settings
		try { initialize();
		} catch (EncodingException e) {}

		// Field initializers run after super() returns, which resets a listener stored during the
		// superclass constructor to null, so it is assigned here again.
		if (listener instanceof SmppListener)
			this.listener = (SmppListener) listener;
	}


	@Override
	public void setListener(Object listener) {
		// Assign listener first
		if (listener instanceof SmppListener)
			this.listener = (SmppListener) listener;
		
		super.setListener(listener);
	}
	
	/**
	 * Connect or Disconnect (Bind or Unbind)
	 */
	@Override
	public void setConnected(boolean connected) {
		
		if (connected)
			connect(userId, password);
		else {
			// Disconnecting an already closed socket is skipped.
			if (isSocketOpen())
				disconnect();
		}
	}
	
	/**
	 * Returns true if ready to send commands
	 * @return  true or false
	 */
	public boolean isReady() {
		// False while a synchronous SMPP or CIMD exchange is outstanding.
		return (!waitingForResponse);
	}

	/**
	 * Sets SMPP UserId
	 * @param userId  UserId
	 */
	public void setUserId(String userId) throws EncodingException {

		if (connected)
			throw new EncodingException(621,
				"You cannot change UserId while connected.");
		
		this.userId = userId;
	}

	/**
	 * Returns SMPP User Id
	 * @return  UserId
	 */
	public String getUserId() {
		return this.userId;
	}


	/**
	 * Sets SMSC User password
	 * @param password  Password
	 */
	public void setPassword(String password) throws EncodingException {

		if (connected)
			throw new EncodingException(621,
				"You cannot change Password while connected.");
		
		this.password = password;
	}

	/**
	 * Returns SMSC User password
	 * @return  Password
	 */
	public String getPassword() {
		return this.password;
	}


	/**
	 * Sets SMPP gateway host
	 * @param host  SMPP gateway host (IP address)
	 */
	public void setHost(String host) throws EncodingException {

		setRemoteHost(host);
	}

	/**
	 * Returns SMPP gateway host
	 * @return  SMPP gateway host
	 */
	public String getHost() {
		return getRemoteHost();
	}


	/**
	 * Sets SMPP gateway port
	 * @param port  SMPP gateway port
	 */
	public void setPort(int port) throws EncodingException {
		setRemotePort(port);
	}


	/**
	 * Returns SMPP gateway port
	 * @return  SMPP gateway port
	 */
	public int getPort() {
		return getRemotePort();
	}

	/**
	 * Sets client to bind as transmitter
	 * @param bindAsTransmitter  true or false
	 */
	public void setBindAsTransmitter(boolean bindAsTransmitter) {
		// Clearing either bind flag falls back to transceiver (0), even if the other flag was set.
		if (bindAsTransmitter)
			bindMode = 1;
		else
			bindMode = 0;
	}
	
	/**
	 * Returns client bind as transmitter setting
	 * @return  true or false
	 */	
	public boolean isBindAsTransmitter() {
		return (bindMode == 1);
	}

	/**
	 * Sets client to bind as Receiver
	 * @param bindAsReceiver  true or false
	 */
	public void setBindAsReceiver(boolean bindAsReceiver) {
		if (bindAsReceiver)
			bindMode = 2;
		else
			bindMode = 0;
	}
	
	/**
	 * Returns client bind as receiver setting
	 * @return  true or false
	 */	
	public boolean isBindAsReceiver() {
		return (bindMode == 2);
	}
	
	/**
	 * Sets SMPP protocol version
	 * @param smppVersion  Version
	 */
	public void setSmppVersion(int smppVersion) throws EncodingException {
		
		if (connected) throw new EncodingException
			(621, "You cannot change SMPPVersion while connected.");
		
		// The version is an index into interfaceVersions.
		if (smppVersion < 0 || smppVersion > 2)
			throw new EncodingException
				(624, "Unsupported SMPPVersion.");
		
		this.smppVersion = smppVersion;
	}

	/**
	 * Returns current smpp protocol version
	 * @return  Version value
	 */
	public int getSmppVersion() {
		return this.smppVersion;
	}

	/**
	 * Set MC Receipt flag in esm coding
	 */
	public void setMcReceipt(int mcReceipt) throws EncodingException {
		
		if (mcReceipt < 0 || mcReceipt > 3)
			throw new EncodingException(623,
				"MC receipt must be between 0 and 3.");

		this.mcReceipt = mcReceipt;
	}

	/**
	 * Returns MC receipt flags in esm class
	 * @return  Esm McReceipt flag
	 */
	public int getMcReceipt() {
		return this.mcReceipt;
	}

	/**
	 * Set SME Acknowledgement flag in esm coding
	 */
	public void setSmeAcknowledgement(int smeAcknowledgement)
		throws EncodingException {
		
		if (smeAcknowledgement < 0 || smeAcknowledgement > 3)
			throw new EncodingException(623,
				"SME acknowledgement receipt must be between 0 and 3.");

		this.smeAcknowledgement = smeAcknowledgement;
	}

	/**
	 * Returns SME Acknowledgement flags in esm class
	 * @return  Esm SmeAcknowledgement flag
	 */
	public int getSmeAcknowledgement() {
		return this.smeAcknowledgement;
	}

	/**
	 * Set Intermediate notification flag in esm coding
	 */
	public void setIntermediateNotification(boolean intermediateNotification) {
		this.intermediateNotification = intermediateNotification;
	}

	/**
	 * Returns Intermediate notification flag in esm class
	 * @return  true or false
	 */
	public boolean isIntermediateNotification() {
		return this.intermediateNotification;
	}

	/**
	 * Sets source address
	 * @param sourceAddress  Optional source address of the sender
	 */
	public void setSourceAddress(String sourceAddress) {
		this.sourceAddress = sourceAddress;
	}

	/**
	 * Returns source address
	 * @return  Source address
	 */
	public String getSourceAddress() {
		return this.sourceAddress;
	}

	/**
	 * Optional callback number
	 * @param callbackNumber  Callback number
	 */
	public void setCallbackNumber(String callbackNumber) {
		this.callbackNumber = callbackNumber;
	}

	/**
	 * Returns callback number
	 * @return  Callback number
	 */
	public String getCallbackNumber() {
		return this.callbackNumber;
	}

	/**
	 * Set message priority
	 * @param messagePriority  Message priority (0-3)
	 */
	public void setMessagePriority(int messagePriority)
		throws EncodingException {
		
		if (messagePriority < 0 || messagePriority > 3)
			throw new EncodingException(623,
				"Message Priority must be between 0 and 3.");

		this.messagePriority = messagePriority;
	}

	/**
	 * Returns message priority
	 * @return  Message priority
	 */
	public int getMessagePriority() {
		return this.messagePriority;
	}

	/**
	 * Returns last message id returned by the server
	 * @return  Message id
	 */
	public String getLastMessageId() {
		return this.lastMessageId;
	}

	/**
	 * Sets optional cell broadcast service parameter
	 * @param serviceType  Service type. Index into serviceTypes.
	 */
	public void setServiceType(int serviceType) throws EncodingException {
		
		if (serviceType < 0 || serviceType >= serviceTypes.length) {
			String message = "Service type must be between 0 and " +
				(serviceTypes.length - 1) + ".";
			throw new EncodingException(623, message);
		}
		
		this.serviceTypeIndex = serviceType;
	}

	/**
	 * Returns optional cell broadcast service parameter
	 * @return  Service type. Index into serviceTypes.
	 */
	public int getServiceType() {
		return this.serviceTypeIndex;
	}

	/**
	 * Sets optional cell broadcast system type
	 * @param systemType  System type (max. 12 bytes)
	 */
	public void setSystemType(String systemType) throws EncodingException {
		
		if (systemType.length() > 12)
			throw new EncodingException(623,
				"System type cannot be longer than 12 bytes.");
		
		this.systemType = systemType;
	}

	/**
	 * Returns optional cell broadcast system type
	 * @return  System type
	 */
	public String getSystemType() {
		return this.systemType;
	}

	
	/**
	 * Returns SMPPRecipient at specified index
	 * @param recipientIndex  Recipient index
	 */
	public NamedIntValue getRecipient(int recipientIndex)
		throws EncodingException {
		
		ensureRecipient(recipientIndex);		
		return (NamedIntValue) recipients.elementAt(recipientIndex);
	}

	void ensureRecipient(int recipientIndex) throws EncodingException {

		if (recipientIndex < 0 || recipientIndex >= recipients.size())
			throw new EncodingException(202,
				"Invalid SMPPRecipientIndex.");

		// Null slots can appear because getRecipients exposes the live Vector; they are replaced
		// by empty entries.
		if (recipients.elementAt(recipientIndex) == null)
			recipients.setElementAt(new NamedIntValue(), recipientIndex);
	}

	/**
	 * Returns SMPPRecipients
	 * @return  SMPPRecipients
	 */
	public Vector getRecipients() {
		return recipients;
	}

	/**
	 * Sets default message mode for outgoing messages
	 * @param messageMode Message mode (0-3).
	 */
	public void setMessageMode(int messageMode) throws EncodingException {
		
		if (messageMode < 0 || messageMode > 3)
			throw new EncodingException(623,
				"MessageMode must be between 0 and 3.");

		this.messageMode = messageMode;
	}


	/**
	 * Returns default message mode for outgoing messages
	 * @return  Default Message mode
	 */
	public int getMessageMode() {
		return this.messageMode;
	}

	/**
	 * Sets default message type for outgoing messages
	 * @param messageType  Message type
	 */
	public void setMessageType(int messageType) throws EncodingException {
		
		if (messageType < 0 || messageType > 2)
			throw new EncodingException(623,
				"MessageType must be between 0 and 2.");
	
		this.messageType = messageType;
	}


	/**
	 * Returns default message type for outgoing messages
	 * @return  Default message type
	 */
	public int getMessageType() {
		return this.messageType;
	}

	/**
	 * Returns GSM specific features
	 * @return  GSM features flag
	 */
	public int getGsmFeatures() {
		return this.gsmFeatures;
	}

	/**
	 * Sets GSM specific features
	 * @param gsmFeatures GSM Features flag
	 */
	public void setGsmSpecificFeatures(int gsmFeatures) {
		
		if (gsmFeatures < 0 || gsmFeatures > 3)
			throw new EncodingException(623,
					"GSMSpecificFeatures must be between 0 and 3.");
	
		this.gsmFeatures = gsmFeatures;
	}


	/**
	 * Returns ANSI specific features
	 * @return  ANSI features flag
	 */
	public int getAnsiFeatures() {
		return this.ansiFeatures;
	}

	/**
	 * Sets ANSI specific features
	 * @param ansiFeatures  ANSI features flag
	 */
	public void setAnsiSpecificFeatures(int ansiFeatures) {		
		if (ansiFeatures < 0 || ansiFeatures > 3)
			throw new EncodingException(623,
					"ANSISpecificFeatures must be between 0 and 3.");			
		this.ansiFeatures = ansiFeatures;
	}

	/**
	 * Returns Local Host Name
	 * @return Computer name
	 */
	public String getLocalHost() {
		
		// If set to "localhost", return current name
		if (localHost.equalsIgnoreCase("localhost"))
			return getLocalHostName();
		else
			return localHost;
	}

	/**
	 * Sets Local Host Name
	 * @param localHost  Computer name
	 */	
	public void setLocalHost(String localHost) throws EncodingException {	
		this.localHost = (localHost != null) ? localHost : "";
	}

	/**
	 * Returns Session addressRange
	 * @return  AddressRange string
	 */
	public String getAddressRange() {
		return this.addressRange;
	}

	/**
	 * Sets Session addressRange
	 * @param addressRange	 Session addressRange
	 */
	public void setAddressRange(String addressRange) throws EncodingException {	
		this.addressRange = addressRange;
	}

	/**
	 * Returns source TON
	 * @return  Source TON
	 */
	public int getSourceTon() {
		return this.sourceTon;
	}

	/**
	 * Sets source TON
	 * @param sourceTon  Source TON
	 */
	public void setSourceTon(int sourceTon) throws EncodingException {
		this.sourceTon = sourceTon;
	}

	/**
	 * Returns source NPI
	 * @return  Source NPI
	 */
	public int getSourceNpi() {
		return this.sourceNpi;
	}

	/**
	 * Sets source NPI
	 * @param sourceNpi  Source NPI
	 */
	public void setSourceNpi(int sourceNpi) throws EncodingException {
		this.sourceNpi = sourceNpi;
	}

	/**
	 * Returns destination TON
	 * @return  Destination TON
	 */
	public int getDestTon() {
		return this.destTon;
	}

	/**
	 * Sets destination TON
	 * @param destTon  Destination TON
	 */
	public void setDestTon(int destTon) throws EncodingException {
		this.destTon = destTon;
	}

	/**
	 * Returns destination NPI
	 * @return  Destination NPI
	 */
	public int getDestNpi() {
		return this.destNpi;
	}

	/**
	 * Sets destination NPI
	 * @param destNpi  Destination NPI
	 */
	public void setDestNpi(int destNpi) throws EncodingException {
		this.destNpi = destNpi;
	}

	/**
	 * Returns Data Coding
	 * @return  Data Coding
	 */
	public int getDataCoding() {
		return this.dataCoding;
	}

	/**
	 * Sets Data Coding
	 * @param dataCoding  Data Coding
	 */
	public void setDataCoding(int dataCoding) throws EncodingException {
		this.dataCoding = dataCoding;
	}

	/**
	 * Returns Protocol Id
	 * @return  Protocol Id
	 */
	public int getProtocolId() {
		return this.protocolId;
	}

	/**
	 * Sets Protocol Id
	 * @param protocolId  Protocol Id
	 */
	public void setProtocolId(int protocolId) throws EncodingException {
		this.protocolId = protocolId;
	}

	/**
	 * Returns SMSC protocol mode
	 * @return  Protocol Mode
	 */
	public int getProtocolMode() {
		return this.protocolMode;
	}

	/**
	 * Sets SMSC protocol mode
	 * @param protocolMode  Protocol Mode
	 */
	public void setProtocolMode(int protocolMode) {
		this.protocolMode = protocolMode;
	}

	/**
	 * Handles physical and logical connection parameters
	 */
	@Override
	protected String accessParameter(ConfigProperty property)
		throws EncodingException {

		// Setters fall through to return "". Getters return the value as text.
		if (property.is("AddressRange")) {
			if (property.isGet())
				return getAddressRange();
			else
				setAddressRange(property.getValue());

		} else if (property.is("SourceTON")) {
			if (property.isGet())
				return ""+getSourceTon();
			else
				setSourceTon(property.getInt());

		} else if (property.is("SourceNPI")) {
			if (property.isGet())
				return ""+getSourceNpi();
			else
				setSourceNpi(property.getInt());

		} else if (property.is("DestinationTON")) {
			if (property.isGet())
				return ""+getDestTon();
			else
				setDestTon(property.getInt());

		} else if (property.is("DestinationNPI")) {
			if (property.isGet())
				return ""+getDestNpi();
			else
				setDestNpi(property.getInt());

		} else if (property.is("ANSISpecificFeatures")) {
			if (property.isGet())
				return ""+getAnsiFeatures();
			else
				setAnsiSpecificFeatures(property.getInt());

		} else if (property.is("GSMSpecificFeatures")) {
			if (property.isGet())
				return ""+getGsmFeatures();
			else
				setGsmSpecificFeatures(property.getInt());

		} else if (property.is("MessageInError")) {
			// Simulate an error during deliver
			if (property.isGet())
				return ""+messageInError;
			else
				messageInError = property.getInt();

		} else if (property.is("MessageMode")) {
			if (property.isGet())
				return ""+getMessageMode();
			else
				setMessageMode(property.getInt());

		} else if (property.is("MessageType")) {
			if (property.isGet())
				return ""+getMessageType();
			else
				this.setMessageType(property.getInt());

		} else if (property.is("ProtocolId")) {
			if (property.isGet())
				return ""+getProtocolId();
			else
				setProtocolId(property.getInt());

		} else if (property.is("DataCoding")) {
			if (property.isGet())
				return ""+getDataCoding();
			else
				setDataCoding(property.getInt());

		} else if (property.is("HexString")) {
			if (property.isGet()) {
				return "";
			} else {
				// Setting HexString sends the decoded bytes at once as a binary message and
				// returns its ids.
				byte[] messageBytes = Base64.decode(8,
					Base64.toBytes(property.getValue()));
				return splitAndSend(messageBytes, true);
			}
		} else if (property.is("MCReceipt")) {
			if (property.isGet())
				return ""+getMcReceipt();
			else
				setMcReceipt(property.getInt());

		} else if (property.is("SMEAcknowledgement")) {
			if (property.isGet())
				return ""+getSmeAcknowledgement();
			else
				setSmeAcknowledgement(property.getInt());

		} else if (property.is("IntermediateNotification")) {
			if (property.isGet())
				return ""+isIntermediateNotification();
			else
				setIntermediateNotification(property.getBoolean());

		
		} else if (property.is("BindAsTransmitter")) {
			if (property.isGet())
				return ""+isBindAsTransmitter();
			else
				setBindAsTransmitter(property.getBoolean());

		} else if (property.is("BindAsReceiver")) {
			if (property.isGet())
				return ""+isBindAsReceiver();
			else
				setBindAsReceiver(property.getBoolean());

		} else if (property.is("SynchronousSendMessage") ||
			property.is("SynchronousSendCommand")) {
			
			// Both names control the same synchronous flag.
			if (property.isGet())
				return ""+sync;
			else
				sync = property.getBoolean();
		} else if (property.is("MessageInServiceType") && property.isGet()) {
			// The MessageIn values are read-only here; a set falls through to the superclass.
			return messageInServiceType;
		} else if (property.is("MessageInSourceAddressTON") && property.isGet()) {
			return ""+messageInSourceTon;
		} else if (property.is("MessageInSourceAddressNPI") && property.isGet()) {
			return ""+messageInSourceNpi;
		} else if (property.is("MessageInSourceAddress") && property.isGet()) {
			return messageInSourceAddress;
		} else if (property.is("MessageInDestinationAddressTON") && property.isGet()) {
			return ""+messageInDestTon;
		} else if (property.is("MessageInDestinationAddressNPI") && property.isGet()) {
			return ""+messageInDestNpi;
		} else if (property.is("MessageInDestinationAddress") && property.isGet()) {
			return messageInDestAddress;
		} else if (property.is("MessageInESMClass") && property.isGet()) {
			return ""+messageInEsmClass;
		} else if (property.is("MessageInProtID") && property.isGet()) {
			return ""+messageInProtocolId;
		} else if (property.is("MessageInPriority") && property.isGet()) {
			return ""+messageInPriority;
		} else if (property.is("messageInScheduledDelivery") && property.isGet()) {
			return messageInScheduledDelivery;
		} else if (property.is("MessageInValidityPeriod") && property.isGet()) {
			return messageInValidityPeriod;
		} else if (property.is("MessageInRegisteredDelivery") && property.isGet()) {
			return ""+messageInRegisteredDelivery;
		} else if (property.is("MessageInReplaceIfPresent") && property.isGet()) {
			return ""+messageInReplaceIfPresent;
		} else if (property.is("MessageInDataCoding") && property.isGet()) {
			return ""+messageInDataCoding;
		} else if (property.is("MessageInSMDefaultMsgId") && property.isGet()) {
			return ""+messageInSmDefaultMsgId;
		} else if (property.is("MessageInMessage") && property.isGet()) {
			return messageInMessage;
		} else if (property.is("MessageInTimestamp") && property.isGet()) {
			return messageInTimestamp;
		} else if (property.is("MessageInReceiptedMessageId") && property.isGet()) {
			return messageInReceiptedMessageId;

		} else if (property.is("CustomTLV")) {
			if (property.isGet())
				return customTlv;
			else
				customTlv = property.getValue();

		} else if (property.is("SplitLargeMessages")) {
			if (property.isGet())
				return ""+splitLargeMessages;
			else
				splitLargeMessages = property.getBoolean();

		} else if (property.is("SplitMessageMethod")) {
			if (property.isGet())
				return ""+splitMessageMethod;
			else
				splitMessageMethod = property.getInt();
		
		} else if (property.is("ParseIncomingMessagePDU")) {			
			if (!property.isGet()) {
				// Parses the PDU and notifies the listener exactly as a received deliver_sm would,
				// without sending a response.
				parseDeliverSm(Base64.decode(8,
					Base64.toBytes(property.getValue())));
			}
		} else if (property.is("SendSubmitPDU")) {			
			if (property.isGet())
				return ""+sendSubmitPdu;
			else
				sendSubmitPdu = property.getBoolean();
		
		} else if (property.is("SubAddr")) {			
			if (property.isGet())
				return ""+subAddress;
			else
				subAddress = property.getInt();
		} else if (property.is("WaitForBanner")) {
			if (property.isGet()) 
				return waitForBanner;
			else
				waitForBanner = property.getValue();

		} else if (property.is("StatusReportRequest")) {
			if (property.isGet()) 
				return ""+statusReportRequest;
			else
				statusReportRequest = property.getInt();

		} else {
			return super.accessParameter(property);
		}
		return "";
	}
		
	/**
	 * Add recipient to the list
	 * @param recipientType  Recipient type (0 for Mobile, otherwise Dist List)
	 * @param recipientName  Recipient name or mobile address
	 */
	public void addRecipient(int recipientType, String recipientName)
		throws EncodingException {

		// The destination count in submit_multi is a single byte.
		if (recipients.size() >= 255)
			throw new EncodingException(623,
				"Cannot add recipient: already reached max recipient count.");
		else {
			NamedIntValue recipient = new NamedIntValue(recipientName, recipientType);
			recipients.add(recipient);
		}
	}

	/**
	 * Connect to SMSC gateway
	 * @param userId 	Your SMPP UserId
	 * @param password 	Your SMPP Password
	 */
	public void connect(String userId, String password) throws EncodingException {
		
		requireProtocol(-1);
		
		this.userId = userId;
		this.password = password;

		// Credentials are stored before locking, so they change even when already connected.
		synchronized (lock) {
			if (!connected) {
					
				// The sequence restarts at 1 only when a new socket is opened.
				if (!isSocketOpen()) {
					// start/open connection
					sequenceNumber = 1;
					super.setConnected(true);					
				}

				if (protocolMode == 0)
					sendBind();				
				else if (protocolMode == 1)
					sendCimdLogin();

				// Set only after the bind or login returned, so a failed bind leaves the client
				// unbound.
				connected = true;
				// Must follow the flag: onError forwards to the listener only while connected.
				onError(0, "OK.");				
			}
		}
	}
	
	/**
	 * Bind
	 */
	public void sendBind() throws EncodingException {

		requireProtocol(0);
		
		pdu = new PduBuffer();
		pdu.appendCString(userId);
		pdu.appendCString(password);
		pdu.appendCString(systemType);
		pdu.appendByte(interfaceVersions[smppVersion]);
		pdu.appendByteValue(sourceTon);
		pdu.appendByteValue(sourceNpi);
		pdu.appendCString(addressRange);		
		
		// Per describeCommand: 9 Bind As Transceiver, 2 Bind As Transmitter, 1 Bind As Receiver.
		switch (bindMode) {
			
			// transceiver
			case 0 :
				sendAndWait(9, pdu);
				break;

			// transmitter
			case 1 :
				sendAndWait(2, pdu);
				break;

			// receiver
			case 2 :
				sendAndWait(1, pdu);
				break;

			default :
				break;
		}
	}

	/**
	 * Unbind from SMSC gateway
	 */
	public void sendUnbind() throws EncodingException {
		requireProtocol(0);
		// The server may close the socket instead of answering unbind.
		sendAndWait(6, null, true);
	}

	/**
	 * Disconnect from SMSC gateway
	 */
	@Override
	public void disconnect() throws EncodingException {

		requireProtocol(-1);
	
		synchronized (lock) {

			// The finally block closes the socket even if unbind or logout throws.
			try {
				if (connected) {
					if (protocolMode == 0) sendUnbind();
					else if (protocolMode == 1) sendCimdLogout();
				}					
			} finally {				
				// With the socket already closed, connected is left for onDisconnected to clear.
				if (isSocketOpen()) {					
					// close connection
					connected = false;
					super.setConnected(false);
				}
			}
		}
	}

	/**
	 * Enquire Link
	 */
	public void enquireLink() throws EncodingException {

		requireProtocol(-1);

		synchronized (lock) {

			if (protocolMode == 0)
				sendAndWait(21, (PduBuffer) null);
			else if (protocolMode == 1)
				sendCimdAlive();

		}
	}


	/**
	 * Sends a raw command. In synchronous mode it returns only after
	 * the server has responded.
	 * @return  Response body, or an empty array
	 */	
	public byte[] sendCommand(int command, byte[] pdu) throws EncodingException {
		
		requireProtocol(-1);
		
		if (protocolMode == 0) {
			if (sync) {
				// Synchronous mode returns the stored response buffer; asynchronous mode returns
				// an empty array.
				return sendAndWait(command, new PduBuffer(pdu)).toArray();
			} else {
				sendPdu(command, new PduBuffer(pdu));
			}
		} else if (protocolMode == 1) {
			return sendCimdRaw(command, pdu);
		}
		return EMPTY_BYTES;
	}
	
	/**
	 * Sends a command and waits for the server to send
	 * a response back.
	 * @param command Command
	 * @param body Optional pdu body. Set to null if no pdu is sent.
	 * @return Response PDU
	 */
	protected PduBuffer sendAndWait(int command, PduBuffer body)
		throws EncodingException {
		
		return sendAndWait(command, body, false);
	}

	/**
	 * Sends a command and waits for the server to send
	 * a response back.
	 * @param command Command
	 * @param body Optional pdu body. Set to null if no pdu is sent.
	 * @param ignoreResponse Do not fail if the connection closes before a response
	 * @return Response PDU
	 */
	protected PduBuffer sendAndWait(int command, PduBuffer body, boolean ignoreResponse)
		throws EncodingException {

		requireProtocol(0);

		// The flag and pendingCommand are set before sending, so a reply that arrives during the
		// first doEvents is already matched.
		waitingForResponse = true;
		// Response command ids are request ids with the top bit set, e.g. 0x00000009 becomes
		// 0x80000009.
		pendingCommand = command | 0x80000000;
		
		beginWait();
		
		// Reset so a reply stored for an earlier request cannot end this wait.
		responseSequence = -1;

		// Captured before sendPdu, which post-increments sequenceNumber.
		int seq = sequenceNumber;
		sendPdu(command, 0, body);
		
		synchronized (lock) {			
			while (waitingForResponse && isSocketOpen()) {
				doEvents();
				waitingForResponse = (responseSequence != seq);				
				SyncUtil.signal(lock);
			}			
			// With ignoreResponse a closed socket is not an error, and the last stored response
			// buffer is returned.
			if (!isSocketOpen() && !ignoreResponse)
				throw new EncodingException
					(622,
					"Server disconnected before responding.");
		}		
		return new PduBuffer(responseBuffer);
	}
	
	/**
	 * Sends a PDU and increases sequence number.
	 * @param command Command
	 * @param body PDU Body
	 */
	protected void sendPdu(int command, PduBuffer body)
		throws EncodingException {

		writeFrame(command, sequenceNumber++, 0, body);
	}

	/**
	 * Sends a PDU and increases sequence number.
	 * @param command Command
	 * @param status Command status
	 * @param body PDU Body
	 */
	protected void sendPdu(int command, int status, PduBuffer body)
		throws EncodingException {

		writeFrame(command, sequenceNumber++, status, body);
	}

	/**
	 * Sends a PDU.
	 * @param command Command
	 * @param sequence Sequence Number
	 * @param status Command status
	 * @param body PDU Body
	 */
	protected void writeFrame(int command, int sequence, int status, PduBuffer body)
		throws EncodingException {
		
		// The header is written over bytes 0-15 of body.toArray(), so a body buffer must start
		// with 16 reserved bytes. A null body becomes a bare 16-byte header, e.g. enquire_link
		// with command length 16.
		byte[] b1 = body != null ? body.toArray() : new byte[0x10];
		// The command length includes the 16 header bytes.
		StringUtils.writeLongBytes((long) b1.length, b1, 0, 4);
		StringUtils.writeLongBytes((long) command, b1, 4, 4);
		StringUtils.writeLongBytes((long) status, b1, 8, 4);
		StringUtils.writeLongBytes((long) sequence, b1, 12, 4);
					
		String dir1 = describeCommand(command);
		String data1 = describeSmppError(status);
		notifyRawPdu(0, b1, b1.length, command, dir1, data1, sequence);			
	
		sendBytes(b1, 2);
	}
	
	/**
	 * Sends a text message
	 * @param message  Message text
	 * @return  Message id
	 */
	public String sendText(String message) throws EncodingException {
		byte[] messageBytes = Base64.toBytes(message);
		return splitAndSend(messageBytes, false);
	}

	private String splitAndSend(byte[] messageBytes, boolean binary)
		throws EncodingException {

		requireProtocol(-1);
		
		String messageId = "";
		udhBytes = EMPTY_BYTES;

		// maximum length of a single message
		int maxMessageLength = protocolMode == 1 ?
			160 : 140;
		
		// Splitting applies only when enabled, when the PDU is really sent, and when the message
		// exceeds one part. Otherwise the bytes go out whole and sendSubmitSm enforces its own 254
		// limit.
		if (splitLargeMessages && sendSubmitPdu &&
			messageBytes.length > maxMessageLength) {

			int oldGsmFeatures = gsmFeatures;
			// Method 0 over SMPP carries a UDH, so gsmFeatures 1 sets esm bit 0x40 (1 << 6) on
			// every part. The old value is put back after the loop.
			if (protocolMode == 0 &&
				splitMessageMethod == 0) {
				// Set UDHI flag
				setGsmSpecificFeatures(1);
			}

			// get new reference number
			byte reference = (byte) nextMessageReference();
			boolean useUdh =
				protocolMode == 1 ||
				splitMessageMethod == 0;

			// tpdu header size
			int headerSize = useUdh ? 6 : 0;

			// get message parts count
			int partSize = maxMessageLength - headerSize;
			// Ceiling division. For 300 bytes over SMPP with a UDH, partSize = 140 - 6 = 134, so
			// partCount = (300 + 133) / 134 = 3. The parts carry 134, 134 and 32 data bytes, 140,
			// 140 and 38 with the header.
			int partCount = (messageBytes.length + partSize - 1) / partSize;
			// Part count and part index each travel in a single byte.
			if (partCount > 255)
				throw new EncodingException(625,
					"Message part count cannot be longer than 0x0FF.");

			if (!useUdh) {
				// segmentation TLVs: reference, part count, part index
				ByteQueue ud = new ByteQueue();
				// Three TLVs of 6, 5 and 5 bytes, 16 in all. The final byte is the part number,
				// overwritten per part; sendSubmitSm appends these bytes only when
				// splitMessageMethod is 1.
				ud.append(StringUtils.longToBytes(0x020C, 2));
				ud.append(StringUtils.longToBytes(2, 2));
				ud.append(StringUtils.longToBytes(reference, 2));
				ud.append(StringUtils.longToBytes(0x020E, 2));
				ud.append(StringUtils.longToBytes(1, 2));
				ud.append(StringUtils.longToBytes(partCount, 1));
				ud.append(StringUtils.longToBytes(0x020F, 2));
				ud.append(StringUtils.longToBytes(1, 2));
				ud.append(StringUtils.longToBytes(0, 1));
				udhBytes = ud.toByteArray();
			}
			
			// send message parts one by one
			for (int partIndex = 0; partIndex < partCount; partIndex++) {

				// message part size
				byte[] part = new byte[Math.min(messageBytes.length -
					(partIndex * (maxMessageLength - headerSize)),
					(maxMessageLength-headerSize)) + headerSize];

				if (useUdh) {
					// Six-byte concatenation header: header length 5, element 0 with length 3,
					// then reference, part count and a 1-based part index.
					part[0] = 0x05;
					part[1] = 0x00;
					part[2] = 0x03;
					part[3] = reference;
					part[4] = (byte) partCount;
					part[5] = (byte) (partIndex+1);
				} else {
					udhBytes[udhBytes.length-1] = (byte) (partIndex+1);
				}
					
				System.arraycopy(messageBytes, partIndex *
					(maxMessageLength-headerSize),
					part, headerSize, part.length - headerSize);
				// Ids of all parts are joined with single spaces. lastMessageId is set to the
				// joined string after the loop, replacing the per-part value sendSubmitSm stored.
				messageId += sendWithAutoConnect(part, binary);

				if (partIndex != partCount-1) {
					messageId += " ";
				}
			}
			
			// remember the combined message ids
			lastMessageId = messageId;			
			gsmFeatures = oldGsmFeatures;
		} else {
			messageId = sendWithAutoConnect(messageBytes, binary);
		}
		return messageId;
	}

	/**
	 * Get the next message reference number
	 * @return  messageReference
	 */
	private int nextMessageReference() {
		synchronized (lock) {
			messageReference++;
			// The reference wraps 255 to 0, so the first value returned is 1. The caller's byte
			// cast keeps the low 8 bits.
			if (messageReference > 0x00FF)
				messageReference = 0x0000;
			
			return messageReference;
		}
	}
	
	/**
	 * Sends a message, connecting and disconnecting if needed.
	 * @return  Message reference
	 */
	private String sendWithAutoConnect(byte[] messageBytes, boolean binary)
		throws EncodingException {

		requireProtocol(-1);
				
		boolean autoConnect = !connected;
		
		try {
			// When sendSubmitPdu is false nothing goes on the wire, so no connection is opened. A
			// split message sent while unbound connects and disconnects once per part.
			if (autoConnect && sendSubmitPdu)
				connect(userId, password);

			if (protocolMode == 0)
				return sendSubmitSm(messageBytes);
			else if (protocolMode == 1)
				return sendCimdSubmit(messageBytes, binary);

			return "";
			
		} finally {
			if (autoConnect && sendSubmitPdu)
				disconnect();
		}		
	}

	/**
	 * Returns SMPP message reference.
	 * @param message  Short Message
	 * @return  SMPPMessageRef
	 */
	private String sendSubmitSm(byte[] message)	throws EncodingException {
		
		requireProtocol(0);
		// The message length travels in one byte ahead of the short message.
		if (message.length > 254)
			throw new EncodingException(625,
			"Message body too long: cannot be longer than 254.");

		// submit_sm
		int command = 4;		
		pdu = new PduBuffer();		
		pdu.appendCString(serviceTypes[serviceTypeIndex]);
		pdu.appendByteValue(sourceTon);
		pdu.appendByteValue(sourceNpi);
		// The source address field is filled from getLocalHost(), where "localhost" is replaced by
		// the machine name.
		pdu.appendCString(getLocalHost());

		// add recipient
		if (recipients.size() == 1 && getRecipient(0).getValue() == 0) {
			// one mobile recipient
			pdu.appendByteValue(destTon);
			pdu.appendByteValue(destNpi);
			pdu.appendCString(getRecipient(0).getName());
		} else {
			// submit multi
			command = 33;
			// Reached for several recipients, a single distribution list, and also an empty list.
			// Command 33 is Submit Multi, and the destination count is one byte, hence
			// addRecipient's 255 cap.
			pdu.appendByteValue(recipients.size());

			for (int recipientIndex = 0;
				recipientIndex < recipients.size(); recipientIndex++) {

				
				// Each destination is preceded by a flag byte: 1 for a mobile address, 2 for a
				// distribution list name.
				if (getRecipient(recipientIndex).getValue() == 0) {
					// mobile destination
					pdu.appendByteValue(1);
					pdu.appendByteValue(destTon);
					pdu.appendByteValue(destNpi);
					pdu.appendCString(getRecipient(recipientIndex).getName());
				} else {
					// distribution list
					pdu.appendByteValue(2);
					pdu.appendCString(getRecipient(recipientIndex).getName());
				}
			}
		}
		
		// Fields are positional; the SMSC reads them in exactly this order.
		pdu.appendByteValue(getEsmClass());
		pdu.appendByteValue(getProtocolId());
		pdu.appendByteValue(messagePriority);
		pdu.appendCString(callbackNumber);
		pdu.appendCString(sourceAddress);
		pdu.appendByte(buildRegisteredDelivery());
		pdu.appendBoolean(false);
		pdu.appendByteValue(dataCoding);
		pdu.appendByteValue(0);		
		pdu.putShortMessage(message);
		
		// Segmentation TLVs built by splitAndSend go after the short message; method 0 carries its
		// header inside the message bytes instead.
		if (splitMessageMethod == 1 &&
			udhBytes != null && udhBytes.length > 0) {
			pdu.appendBytes(udhBytes);
		}
		
		// append optional TLVs
		if (customTlv.length() > 0) {
			pdu.appendBytes(Base64.toBytes(Base64.decodeText(8, customTlv)));
		}

		// The header is filled here because writeFrame is bypassed. A sequence number is still
		// consumed, and the PDU is returned encoded with mode 8, the same mode HexString and
		// ParseIncomingMessagePDU decode.
		if (!sendSubmitPdu) {
			byte[] packet = pdu.toArray();
			StringUtils.writeLongBytes((long) packet.length, packet, 0, 4);
			StringUtils.writeLongBytes((long) command, packet, 0x04, 0x04);
			StringUtils.writeLongBytes((long) sequenceNumber++, packet, 0x0C, 0x04);			
			return Base64.toText(Base64.encode(8, packet));
		}

		// Asynchronous sends return the sequence number in place of a message id. The later
		// response is stored by onDataReceived with nobody waiting for it.
		if (!sync) {
			int seq = sequenceNumber;
			sendPdu(command, 0, pdu);
			return seq+"";
		}
		
		PduBuffer response = sendAndWait(command, pdu);
		// An empty response means sendAndWait returned without a reply.
		if (response.getLength() == 0)
			throw new EncodingException(622,
				"Server disconnected before responding.");
		
		lastMessageId = response.readCString();
		
		// parse unsuccessful destinations
		if (command == 33) {

			// submit_multi responses list failed destinations: ton, npi, address and a 4-byte
			// status each. Each one is reported through onStatus without failing the call.
			byte count = response.readByte();
			for (int i = 0; i < count; i++) {						
				response.readByte();
				response.readByte();
				String recipient = response.readCString();
				int status = response.readInt();

				onStatus(620, "Message submission failed for \"" +
					recipient + "\": " + describeSmppError(status) + ".");
			}
		}
		
		return lastMessageId;
	}

	/**
	 * Send data
	 * @param data
	 * @return Message id
	 * @throws EncodingException
	 */
	public String sendData(byte[] data) throws EncodingException {

		requireProtocol(-1);

		synchronized (lock) {

			boolean autoConnect = false;
			
			try {
				autoConnect = !connected;
	
				if (autoConnect)
					connect(userId, password);

				if (protocolMode == 0)
					return sendDataSm(data);
				else if (protocolMode == 1)
					return sendCimdData(data);

				return "";
				
			} finally {
				if (autoConnect)
					disconnect();
			}
		}
	}

	/**
	 * Send SMPP data
	 * @param packet
	 * @return Message id
	 * @throws EncodingException
	 */
	private String sendDataSm(byte[] packet) throws EncodingException {

		// The payload goes in a TLV whose length field is two bytes.
		if (packet.length > 65535)
			throw new EncodingException(625,
				"Data body too long: cannot be longer than 65535.");

		synchronized (lock) {
			
			pdu = new PduBuffer();
			pdu.appendCString(serviceTypes[serviceTypeIndex]);
			pdu.appendByteValue(sourceTon);
			pdu.appendByteValue(sourceNpi);
			pdu.appendCString(getLocalHost());
			pdu.appendByteValue(destTon);
			pdu.appendByteValue(destNpi);
			pdu.appendCString(getRecipient(0).getName());
			pdu.appendByteValue(getEsmClass());
			pdu.appendByte(buildRegisteredDelivery());
			pdu.appendByteValue(2);
	
			// append optional TLVs
			if (customTlv.length() > 0) {
				pdu.appendBytes(Base64.toBytes(Base64.decodeText(8, customTlv)));
			}
	
			// The body travels in TLV 0x0424, the same tag parseDeliverSm accepts as a message
			// body. Only recipient 0 is used, and an empty recipient list throws error 202.
			pdu.putTlv(0x0424, packet);
			// 0x0103 is Data SM in describeCommand.
			lastMessageId = sendAndWait(0x0103, pdu).readCString();
			return lastMessageId;
		}
	}

	/**
	 * Queries message status from SMSC gateway
	 * @param messageId  Message reference
     */	
	public void queryMessageStatus(String messageId) throws EncodingException {

		requireProtocol(-1);

		synchronized (lock) {
			
			String sourceAddr = "";
			int statusCode = 0;
			int networkErrorCode = 0;
			
			if (protocolMode == 0) {
				
				pdu = new PduBuffer();
				pdu.appendCString(messageId);
				pdu.appendByteValue(sourceTon);
				pdu.appendByteValue(sourceNpi);
				pdu.appendCString(getLocalHost());

				PduBuffer response = sendAndWait(3, pdu);
				messageId = response.readCString();
				sourceAddr = response.readCString();
				statusCode = response.readByte();
				networkErrorCode = response.readByte();
				
			} else if (protocolMode == 1) {

				// Verify Cimd Message Id Structure
				if (messageId == null ||
					messageId.indexOf(":") <= 0) {
					// A colon at index 0 is rejected as well: the destination part must be
					// non-empty.
					throw new EncodingException(628,
						"Invalid CIMD2 message id. Format is <Destination address>:<Service centre time stamp>.");
				
				}

				CimdPacket packet = new CimdPacket(4, nextCimdSequence());

				// tag 21, 60
				int firstColonIndex = messageId.indexOf(":");
				// The id is split at the first colon only, so the timestamp part keeps any later
				// colons.
				packet.addString(21, 					
					messageId.substring(0, firstColonIndex));
				packet.addString(60,
					messageId.substring(firstColonIndex+1));
				
				packet = exchangeCimd(packet, false);			 
				checkResponse(packet, true);
				
				while (packet.hasNext()) {
					int tag = packet.nextTag();
					
                	// The status is not returned; it reaches the listener through notifyMessage
                	// below.
                	if (tag == 61)
                		statusCode = packet.nextInt();
                	else if (tag == 62)
                		networkErrorCode = packet.nextInt();
                	else if (tag == 63)
                		sourceAddr = packet.nextString();                      		
                	else packet.skipValue();
				}				
			}
			
			// Notify listener about the message status
			notifyMessage(messageId, statusCode, networkErrorCode, sourceAddr);
		}
	}

	/**
	 * Cancels a message from SMSC gateway
	 * @param messageId  Message reference
     */	
	public void cancelMessage(String messageId) throws EncodingException {
				
		requireProtocol(-1);

		synchronized (lock) {
			
			if (protocolMode == 0) {
				
				pdu = new PduBuffer();
				pdu.appendCString(serviceTypes[serviceTypeIndex]);
				pdu.appendCString(messageId);
				pdu.appendByteValue(sourceTon);
				pdu.appendByteValue(sourceNpi);
				pdu.appendCString(getLocalHost());
				pdu.appendByteValue(destTon);
				pdu.appendByteValue(destNpi);
				pdu.appendCString(getRecipient(0).getName());
				sendAndWait(8, pdu);
				
			} else if (protocolMode == 1) {
				cancelCimdMessage(messageId);
			}
		}
	}

	/**
	 * Replaces a message for SMPP
	 * @param messageId  Message reference
     */	
	public void replaceMessage(String messageId, String newMessage)
		throws EncodingException {
		
		requireProtocol(0);
		
		if (newMessage.length() > 255)
			throw new EncodingException(625,
				"Message body too long: cannot be longer than 255.");

		synchronized (lock) {
			pdu = new PduBuffer();
			pdu.appendCString(messageId);
			pdu.appendByteValue(sourceTon);
			pdu.appendByteValue(sourceNpi);
			pdu.appendCString(getLocalHost());
			pdu.appendCString("");
			pdu.appendCString("");
			pdu.appendByte(buildRegisteredDelivery());
			pdu.appendBoolean(false);
			pdu.putShortMessage(Base64.toBytes(newMessage));
			sendAndWait(7, pdu);
		}
	}

	/**
	 * Applies default settings
	 */
	private void initialize() throws EncodingException {
		
		setEol(EMPTY_BYTES);		
		setTimeout(10);
		setHost("");
		setPort(2775);
		pendingResponses.clear();
	}


	@Override
	public void onDataReceived(byte[] b, boolean flushInputBuffer) {
		
		int offset = 0;		
		int maxLength = b.length;

		// CIMD2 - Assemble and parse packet
		if (protocolMode == 1 && maxLength > 0) {

			// add to frame buffer
			for (int i = 0; i < maxLength; i++) {		
				// CIMD frames are delimited by STX (2) and ETX (3). Bytes accumulate until ETX
				// completes a packet.
				frameBuffer.appendByte(b[i]);
				// ETX
				if (b[i] == 3) {					
					
					// Packets that handleCimdPacket does not consume are queued for
					// awaitCimdPacket.
					CimdPacket packet = new CimdPacket(frameBuffer.toByteArray());
					
					notifyRawPdu(1,
						frameBuffer.toByteArray(), frameBuffer.size(),
						packet.getCommand(), packet.getCommandName(),
						packet.getErrorText(), packet.getSequence()); // sequence
					
					// clear frame
					frameBuffer.clear();
					
					// If response, queue it for the waiting thread.
					if (!handleCimdPacket(packet))
						pendingResponses.addElement(packet);
					
				// STX
				} else if (b[i] == 2) {
					// On STX, everything buffered before it is reported as stray data and dropped,
					// so a frame always starts at STX.
					flushPendingData();
				}
			}
			// CIMD input never touches the SMPP receive state.
			return;
		}
		
		while (maxLength > 0) {
			
			int length = maxLength;
			
			// Parse header
			if (receiveState == 0 && maxLength > 0) {
				// The header may arrive split across calls; receivedCount carries the partial
				// count until all 16 bytes are in headerBuffer.
				length = Math.min((headerBuffer.length - receivedCount), maxLength);
				System.arraycopy(b, offset, headerBuffer, receivedCount, length);
				receivedCount += length;
				offset += length;
				maxLength -= length;
				
				// If all bytes are read, init command buffer
				if (receivedCount == headerBuffer.length) {
					int commandLength = Base64.readInt(headerBuffer, 0, 4);
					// A length below the 16-byte header cannot describe a PDU. The state is reset
					// so the next bytes are read as a fresh header, and the rest of this chunk is
					// dropped by the return.
					if (commandLength < headerBuffer.length) {
						receiveState = 0;
						receivedCount = 0;
						setError((Exception) new EncodingException(620,
							"SMPP protocol error: invalid command length."));
						return;
					}
					expectedLength = commandLength;
					// The buffer starts no larger than the bytes already in hand, not at the
					// claimed command length. A bogus large length therefore allocates nothing up
					// front, and ensureReceiveCapacity grows the buffer as body bytes actually
					// arrive.
					receiveBuffer = new byte[Math.min(commandLength, headerBuffer.length + maxLength)];
					System.arraycopy(headerBuffer, 0, receiveBuffer, 0, receivedCount);
					receiveState = 1;		
				}
			}

			// Parse command body
			if (receiveState == 1 && maxLength > 0) {
				length = Math.min((expectedLength - receivedCount), maxLength);
				ensureReceiveCapacity(receivedCount + length);
				System.arraycopy(b, offset, receiveBuffer, receivedCount, length);
				receivedCount += length;
				offset += length;
				maxLength -= length;			
			}

			// If all bytes are read, process the packet
			if (receiveState == 1 && receivedCount == expectedLength)
				receiveState = 2;

			if (receiveState == 2) {
				
				int length1 = Base64.readInt(receiveBuffer, 0, 4);
				commandId = Base64.readInt(receiveBuffer, 4, 4);
				commandStatus = Base64.readInt(receiveBuffer, 8, 4);
				int sequence = Base64.readInt(receiveBuffer, 12, 4);

				String dir = describeCommand(commandId);
				String data = describeSmppError(commandStatus);

				notifyRawPdu(1, receiveBuffer, length1,
					commandId, dir, data, sequence);
				try {					
					if (commandStatus == 0) {
						
						// Only the awaited reply counts: the command id must equal the request id
						// with the top bit set, and the sequence must be the last one sent.
						// sendPdu post-increments, so that sequence is sequenceNumber - 1.
						if (waitingForResponse && commandId == pendingCommand && sequence == sequenceNumber - 1) {
							responseSequence = sequence;
							responseBuffer = Base64.copyOf(receiveBuffer);
							SyncUtil.signal(lock);

						} else if (commandId == 5) {
							// deliver_sm
														
							int esmClass = getEsmClass();
							try {								
								// parseDeliverSm overwrites the outgoing esm settings with the
								// incoming message's esm class. The value captured above is
								// restored in the finally block, so the next submit is unaffected.
								int result = parseDeliverSm(receiveBuffer);
								
								pdu = new PduBuffer();
								// The deliver_sm response body is one zero byte, an empty message
								// id string.
								pdu.appendByteValue(0);
								
								// A value set through the MessageInError parameter wins over the
								// parse result and is used once, then cleared. Otherwise the parse
								// or listener result becomes the response status.
								if (messageInError == 0 && result == 0)									
									writeFrame(0x80000005, sequence,
										0, pdu);
								else {
									int result2 = messageInError;
									messageInError = 0;
	
									if (result2 == 0)
										result2 = result;
									
									
									writeFrame(0x80000005, sequence,
										result2, pdu);
								}								
								setError((Exception) null);
								
							} finally {
								applyEsmClass(esmClass);
							}						
							
						} else if (commandId == 21)							
							// enquire_link
							writeFrame(0x80000015, sequence,
								0, null);
						else {
							// Any other successful PDU is still stored. If its sequence equals the
							// one sendAndWait captured, that loop ends on it too.
							responseSequence = sequence;
							responseBuffer = Base64.copyOf(receiveBuffer);
						}
					} else {
						// raise error
						String message = "SMPP protocol error: " +
							describeSmppError(commandStatus) + ".";
						// A non-zero status only raises an error; no response PDU is written for
						// it.
						setError((Exception) new EncodingException(620, message));
					}
				} catch (EncodingException e) {
					setError((Exception) e);
				}
				
				// Reset for the next packet
				receiveState = 0;
				receivedCount = 0;				
			}
		}
	}

	private void ensureReceiveCapacity(int required) {
		if (required > receiveBuffer.length) {
			// Doubling is capped at expectedLength. For a 1000-byte PDU whose first chunk held 116
			// bytes, a further 300 bytes need 416, so capacity becomes min(1000, max(232, 416)) =
			// 416.
			int capacity = (int) Math.min((long) expectedLength,
				Math.max((long) receiveBuffer.length * 2, (long) required));
			byte[] grown = new byte[capacity];
			System.arraycopy(receiveBuffer, 0, grown, 0, receivedCount);
			receiveBuffer = grown;
		}
	}

	/**
	 * Parse deliver_sm packet sent from SMSC.
	 * @param packet
	 */
	private int parseDeliverSm(byte[] packet) {
		
		// Fields are read in deliver_sm order. This also runs for PDUs supplied through
		// ParseIncomingMessagePDU.
		PduBuffer r = new PduBuffer(packet);
		messageInServiceType = r.readCString();
		messageInSourceTon = r.readByte();
		messageInSourceNpi = r.readByte();
		messageInSourceAddress = r.readCString();
		messageInDestTon = r.readByte();
		messageInDestNpi = r.readByte();
		messageInDestAddress = r.readCString();
		messageInEsmClass = r.readByte();
		messageInProtocolId = r.readByte();
		messageInPriority = r.readByte();
		messageInScheduledDelivery = r.readCString();
		messageInValidityPeriod = r.readCString();
		messageInRegisteredDelivery = r.readByte();
		messageInReplaceIfPresent = r.readBoolean();
		messageInDataCoding = r.readByte();
		messageInSmDefaultMsgId = r.readByte();

		// apply the esm class of the incoming message
		applyEsmClass(messageInEsmClass);

		// Parse message part header
		int msgRef = 0;
		int partCount = 0;
		int partIndex = 0;
		messageInMessage = "";
		
		// gsmFeatures was just taken from the incoming esm class, so 1 means the message starts
		// with a UDH.
		if (gsmFeatures == 1) {
			byte[] udh = r.getShortMessageBytes(); 
			// Only the 6-byte concatenation header is recognised. Any other UDH leaves the body
			// empty, so a 0x0424 TLV can still supply it.
			if (udh != null && udh.length >= 6 && udh[0] == 5) {
				
				int ied = udh[1];
				if (ied == 0 && udh[2] == 3) {	
					msgRef = udh[3];
					partCount = udh[4];
					partIndex = udh[5];
					messageInMessage = Base64.toText(udh, 6, udh.length-6);
				}
			}
		} else {
			// Read message body
			messageInMessage = r.getShortMessage();
		}
		
		// Parse optional parameters
		while (r.hasMore()) {

			// read optional parameter
			short tag = r.readShort();
			short length = r.readShort();

			// if tag is 0x0424, use it for the message body
			if (messageInMessage.length() == 0 && tag == 0x0424) {
				// The payload TLV is used only when the short message gave no text.
				messageInMessage = Base64.toText(r.readBytes(length));
			} else if (tag == 0x001E) {
				messageInReceiptedMessageId = Base64.toText(r.readBytes(length));
			} else if (tag == 0x020C) {
				msgRef = r.readShort();
			} else if (tag == 0x020F) {
				partIndex = r.readByte();
			} else if (tag == 0x020E) {
				partCount = r.readByte();
			} else {
				r.skip(length);
			}
		}
		
		// An array so the listener can change the status returned to the SMSC. A pending lastError
		// first sets it to 0xFE, described as "delivery failure".
		int[] result = new int[1];
		result[0] = 0;
		
		// If an error is pending, report a delivery failure
		if (lastError != null) result[0] = 0xFE;
		
		notifyDeliver(messageInSourceAddress, messageInScheduledDelivery, messageInValidityPeriod,
			messageInMessage, partIndex, partCount, msgRef, messageInDestAddress, result);
		
		return result[0];
	}

	/**
	 * Called when client receives delivery report or incoming
	 * message.
	 * @param source Source address
	 * @param statusReportCode Status report code
	 * @param messageId Message id
	 * @param destination Destination address
	 */
	@Override
	public void onMessageReceived(
    	String source, int statusReportCode, String messageId, String destination) {

		if (listener != null)
			listener.onMessage(source, statusReportCode, messageId);
	}


	@Override
	public void onError(int code, String description) {
		// Errors are dropped while unbound; connect relies on this ordering.
		if (listener != null && connected)
			listener.onError(code, description);
	}

	@Override
	public void onDisconnected(int code, String description) {
		// Cleared so the next send reconnects automatically.
		connected = false;
		
		if (listener != null)
			listener.onDisconnected(code, description);
	}

	@Override
	public void onConnected() {
		if (listener != null)
			listener.onConnected();
	}

	@Override
	public void onStatus(int code, String description) {
		if (listener != null)
			listener.onStatus(code, description);
	}

	/**
	 * 
	 * Called when client has ability to log transmitted
	 * or received packets
	 * @param action Transmit or system message.
	 * @param b Data. Not a copy.
     * @param limit Data limit
     * @param command Command id. -1 if not available.
     * @param commandDescription Command described textually
     * @param status Status described textually
     * @param sequence
     */	

	public void notifyRawPdu(
		int action, byte[] b, int limit,
		int command, String commandDescription, String status, int sequence) {
		
		if (listener != null)
			listener.onPdu(action, b, limit,
				command, commandDescription, status, sequence);
	}
	
	/**
	 * Called when client receives a message from SMSC gateway
	 * @param source Message source
	 * @param scheduleDate Scheduled delivery date/time
	 * @param expirationDate Validity period date/time
	 * @param messageBody Message body or user data text
	 * @param msgPartIndex Message part index
	 * @param msgPartCount Message part count
	 * @param messageReference Message reference number
	 * @param recipient Message recipient
	 * @param result Error code to return to the SMSC
	 */	
	public void notifyDeliver(
		String source, String scheduleDate, String expirationDate,
		String messageBody, int msgPartIndex, int msgPartCount,
		int messageReference, String recipient, int[] result) {
		
		if (listener != null)
			listener.onDeliver(source, scheduleDate,
				expirationDate, messageBody, msgPartIndex, msgPartCount,
				messageReference, recipient, result);
	}

	/**
	 * Called when client receives a notification from SMSC gateway
	 * about a message that was sent out.
	 * @param messageId Message reference
	 * @param statusCode Message status
	 * @param networkError Delivery error code
	 * @param sourceAddress Address
	 */
	public void notifyMessage(String messageId, int statusCode, int networkError, String sourceAddress) {

		if (listener != null)
			listener.onMessageStatus(messageId, statusCode, networkError, sourceAddress);
	}

	// ----------------------------------------------------------------------
	// Cimd Code
	// ----------------------------------------------------------------------
	
	/**
	 * Sends cimd login packet
	 */
	private void sendCimdLogin() {
	
		requireProtocol(1);

		// Check for banner
		if (waitForBanner != null && waitForBanner.length() > 0) {		
			// Events are pumped until the banner bytes appear in frameBuffer or the socket closes.
			// The banner stays buffered until flushPendingData drops it as stray data before the
			// first write.
			beginWait();
	        while (frameBuffer.indexOf(Base64.toBytes(waitForBanner, "ISO-8859-1")) < 0 && isSocketOpen())
				doEvents();        
		}         
		// Anything queued before login cannot be the login response.
		pendingResponses.clear();
		
		CimdPacket packet = new CimdPacket(1, nextCimdSequence());
		
		// tag 10 - user name
		packet.addString(10, userId);
		
		// tag 11 - password
		packet.addString(11, password);

		// tag 12 - sub address
		packet.addInt(12, subAddress);

		checkResponse(exchangeCimd(packet, false), true);
	}

	private void checkResponse(CimdPacket packet, boolean raise)
		throws EncodingException {
	
		// The wait is ended before any throw, so a failed exchange does not leave it open.
		endWait();

		if (packet == null)
			throw new EncodingException(620,
				 "No response from server.");				

		// With raise false the caller reads error tags itself, as sendCimdSubmit does per
		// destination.
		if (raise && packet.hasError())
			throw new EncodingException(620,
				packet.getErrorCode() + ": " +
				packet.getErrorText());
	}

	/**
	 * Sends cimd logout packet
	 */
	private void sendCimdLogout() {

		requireProtocol(1);
		// The server may close on logout, so a null response is accepted and only a real reply is
		// checked.
		CimdPacket response = requestCimd(2, true);
		if (response != null)
			checkResponse(response, true);
	}

	private void sendCimdAlive() {

		requireProtocol(1);
		CimdPacket response = requestCimd(40, false);		
		checkResponse(response, true);
	}

	/**
	 * Returns CIMD message reference.
	 * @param messageBytes  Short Message
	 * @param binary Send as coded user data
	 * @return  Message reference
	 */
	private String sendCimdSubmit(byte[] messageBytes, boolean binary)
		throws EncodingException {

		requireProtocol(1);

		CimdPacket packet = new CimdPacket(3, nextCimdSequence());

		// tag 23 - Originator address
		if (getLocalHost() != null && getLocalHost().length() > 0)
			packet.addString(23, getLocalHost());

		// tag 21 - Destination address(es)
		for (int recipientIndex = 0; recipientIndex < recipients.size();
			recipientIndex++) {
			
			if (getRecipient(recipientIndex).getValue() == 0) {
				// mobile number												
				packet.addString(21, getRecipient(recipientIndex).getName());
			}
		}
		
		// tag 52 - pid
		packet.addInt(52, getProtocolId());
	
		// tag 67 - Mode
		addMessageMode(packet);
		
		// tag 53, 54 - Callback Number or Address
		addCallbackNumber(packet);
			
		// tag 50, 51 - Source Address or Number
		addSourceAddress(packet);

		// tag 56 - report flags
		packet.addInt(56, statusReportRequest);
		
		// tag 32 - detect a leading UDH
		boolean hasUdh = false;
		// The first byte is read as a UDH length. A UDH is assumed only if the length is positive
		// and shorter than the message.
		if (messageBytes.length > messageBytes[0] && messageBytes[0] > 0) {
			int i;
			// Walks the information elements, each one identifier, one length and the data. For 05
			// 00 03 r c i the walk ends at 6, and decremented it equals the header length 5.
			for (i = 1; i < messageBytes[0]; i++, i += messageBytes[i] + 1) {}
			hasUdh = --i >= 2 && i == messageBytes[0];
		}

		byte[] udh = null;
		
		if (hasUdh && messageBytes.length > messageBytes[0]) {
			
			// get udh
			udh = new byte[messageBytes[0]+1];
			System.arraycopy(messageBytes, 0, udh, 0, udh.length);
	
			// get body
			byte[] newBody = new byte[messageBytes.length-udh.length];
			System.arraycopy(messageBytes, udh.length, newBody, 0, newBody.length);
			
			// Append UDH as hex
			packet.addBytes(32, Base64.encode(8, udh));
			
			// tag 44 from the concatenation information element
			for (int i = 1; i<udh.length; i += udh[i+1]+1, i++) {
				// Element 0 is concatenation. Tag 44 gets 1 only when the part index equals the
				// part count, i.e. on the last part.
				if (udh[i] == 0) {
					int type = udh[i+3];
					int typeRef = udh[i+4];
					packet.addInt(44,
						type == typeRef ? 1 : 0);
					break;
				}
			}
			
			messageBytes = newBody;

		}

		// A non-default data coding forces tag 34, hex-encoded, instead of plain tag 33 text.
		if (dataCoding != 0) {
			// add dcs to packet but not if defaults used
			packet.addInt(30, dataCoding);
			binary = true;
		}
		if (binary)
			packet.addBytes(34, Base64.encode(8, messageBytes));			
		else
			packet.addBytes(33, messageBytes);

		if (customTlv.length() > 0) {
			packet.appendRaw(Base64.toBytes(Base64.decodeText(8, customTlv)));
		}
		
		// Nothing is sent; the finished packet is returned encoded with mode 8.
		if (!sendSubmitPdu) {
			packet.finish();
			return Base64.toText(Base64.encode(8, packet.toByteArray()));
		}

		// Asynchronous sends return the packet's sequence as the id.
		if (!sync) {
			int seq = packet.getSequence();
			writeCimd(packet);
			return seq+"";
		}
		
		packet = exchangeCimd(packet, false);
		checkResponse(packet, false);

		// load messagerefs and errors
		lastMessageId = "";
		
		// Each destination tag 21 is followed by either error 900 or a timestamp 60. Successful
		// ones become space-separated "address:timestamp" ids; a top-level 900 fails the whole
		// call.
		while (packet.hasNext()) {
			int tag = packet.nextTag();

			if (tag == 21) {					
				String address = packet.nextString();

				tag = packet.nextTag();
				if (tag == 900) {
					int errorCode = packet.nextInt();
					onStatus(620, "Message submission failed for \"" + address + "\": " +
						CimdPacket.describeError(errorCode) + ".");
				} else if (tag == 60) {
					String date = packet.nextString();					
					lastMessageId += address + ":" + date + " ";
				} else {
					packet.skipValue();
				}
			} else if (tag == 900) {
				throw new EncodingException(620, packet.getErrorCode() + ": " +
					packet.getErrorText());				
			} else {
				packet.skipValue();
			}
		}

		if (lastMessageId.length() > 0)
			lastMessageId = lastMessageId.trim();
		
		return lastMessageId;
	}


	
	/**
	 * Adds callback number to submit packet
	 * @param packet CIMD submission packet
     */
	private void addCallbackNumber(CimdPacket packet) {
		if (getCallbackNumber() != null &&
			getCallbackNumber().length() > 0) {
			
			if (getCallbackNumber().length() <= 3)
				packet.addString(53,
					getCallbackNumber());
			else
				packet.addString(54,
					getCallbackNumber());
		}
	}

		/**
	 * Adds source address to submit packet
	 * @param packet CIMD submission packet
     */
	private void addSourceAddress(CimdPacket packet) {
		if (getSourceAddress() != null &&
			getSourceAddress().length() > 0) {
			
			if (getSourceAddress().length() <= 3)
				packet.addString(50,
					getSourceAddress());
			else
				packet.addString(51,
					getSourceAddress());
		}
	}

	/**
	 * Parse current message mode to cimd
	 * @param packet CIMD submission packet
	 */
	private void addMessageMode(CimdPacket packet) {
		
		// Priority
		switch (getMessagePriority()) {
			case 0 :
				packet.addInt(67, 9); break;
			case 2 :
				packet.addInt(67, 3); break;
			case 3 :
				packet.addInt(67, 1); break;
			default :
				break;
		}
	}

	/**
	 * Sends binary data over CIMD2
	 * @param message  Binary Data
	 * @return  Server message reference
	 */
	private String sendCimdData(byte[] message) throws EncodingException {
		
		int oldDataCoding = dataCoding;
		boolean oldSync = sync;
		
		try {
			// Temporary data coding and forced synchronous mode are restored in finally even when
			// the send throws.
			dataCoding = 245;
			sync = true;		
			return sendWithAutoConnect(message, true);
		
		} finally {
			dataCoding = oldDataCoding;
			sync = oldSync;
		}
	}
	
	/**
	 * Cancel message. CimdMessageId is in format <destAddr>:<serviceCentreTimeStamp>.
	 * @param messageId  Message id in cimd format
     */	
	private void cancelCimdMessage(String messageId) throws EncodingException {
		
		CimdPacket packet = new CimdPacket(6, nextCimdSequence());
		// A null or empty id sends 59 = 1. "dest:timestamp" sends 59 = 2 with both parts. Any
		// other id, including one starting with a colon, sends 59 = 0 with the whole id as the
		// destination.
		if (messageId == null || messageId.length() <= 0)
			packet.addInt(59, 1);
		else {
			
			// Deleting only one
			if (messageId.indexOf(":") > 0) {				
				packet.addInt(59, 2);
				int firstColonIndex = messageId.indexOf(":");
				packet.addString(21, messageId.substring(0, firstColonIndex));
				packet.addString(60, messageId.substring(firstColonIndex + 1));
			} else {
				packet.addInt(59, 0);
				packet.addString(21, messageId);
			}
		}

		packet = exchangeCimd(packet, false);
		checkResponse(packet, true);
	}

	/**
	 * Allow client to send other commands to server
     */	
	private byte[] sendCimdRaw(int command, byte[] parameters) throws EncodingException {

		// Build packet
		CimdPacket packet = new CimdPacket(command, nextCimdSequence());

		if (parameters != null)
			packet.setData(parameters);
		
		if (sync) {			
			// Command 2 is logout here as in sendCimdLogout, so a disconnect before the reply
			// returns null rather than failing.
			packet = exchangeCimd(packet, command == 2);
			if (packet != null)
				return packet.toByteArray();
			
		} else {		
			writeCimd(packet);
		}		
		return EMPTY_BYTES;
	}

	/**
	 * Sends a command without parameters and waits for the response
	 * @param command  Command
	 * @param expectNoResponse  Return null instead of failing on disconnect
     */	
	private CimdPacket requestCimd(int command, boolean expectNoResponse)
		throws EncodingException {
		
		CimdPacket packet = new CimdPacket(command, nextCimdSequence());
		packet = exchangeCimd(packet, expectNoResponse);
		return packet;
	}

	/**
	 * Send packet and wait for server to respond
	 * @param request
     */	
	private CimdPacket exchangeCimd(CimdPacket request, boolean expectNoResponse)
		throws EncodingException {

		// Set before writing so a reply handled during the first event pump is not lost.
		waitingForResponse = true;
		CimdPacket packet = null;
		beginWait();		
		writeCimd(request);
		
		synchronized (lock) {
			try {
				while (waitingForResponse) {
					packet = awaitCimdPacket(expectNoResponse);
					if (packet != null) {
						// Packets that answer something else are dispatched as unsolicited and the
						// wait continues.
						if (request.isResponseTo(packet))
							break;
						handleCimdPacket(packet);
					}
				}
			} finally {
				// Always cleared and signalled, so isReady reports true again even after an
				// exception.
				waitingForResponse = false;					
				SyncUtil.signal(lock);
			}
		}
		return packet;
	}

	/**
	 * Writes packet to stream
	 * @param packet
	 */
	private void writeCimd(CimdPacket packet) {

		// finalize the packet before sending
		packet.finish();				
				
		byte[] data = packet.toByteArray();
		
		// Stray bytes are reported before this packet's own trace, keeping the log in wire order.
		flushPendingData();
		
		notifyRawPdu(0,
			data, data.length,
			packet.getCommand(), packet.getCommandName(),
			packet.getErrorText(), packet.getSequence());
		
		sendBytes(data, 2);
	}
			
	/**
	 * Runs only when more than one byte is buffered and the first is not STX. It drops everything
	 * up to the next STX, or all bytes if none is present.
	 */
	private void flushPendingData() {
		// Report and drop any data that precedes the next STX
		if (frameBuffer.size() > 1 && frameBuffer.byteAt(0) != 2) {
			int length = 0;
			
			// Get index of STX
			while (length < frameBuffer.size())
				if (frameBuffer.byteAt(length) == 2)
					break;
				else
					length++;

			notifyRawPdu(1,
				frameBuffer.copyRange(0, length), length,
				-1, "Other Data", "", -1);
			
			frameBuffer.removeRange(0, length);
		}		
	}
	
	/**
	 * Takes the next received packet from the queue, waiting
	 * while the connection is open.
	 * @param expectNoResponse Return null instead of failing on disconnect
	 * @return Next packet
     */	
	private CimdPacket awaitCimdPacket(boolean expectNoResponse)	throws EncodingException {

		synchronized (lock) {
			// Look for the response in response queue
			do {
				if (pendingResponses.size() == 0) {
					doEvents();					
				} else {
					try {
						// The head is returned and removed in finally, so each packet is consumed
						// exactly once.
						return (CimdPacket) pendingResponses.elementAt(0);						
					} finally {
						pendingResponses.removeElementAt(0);
					}
				}
			} while (isSocketOpen());
		
			// Reached only after the socket closed with the queue empty.
			if (expectNoResponse) {
				waitingForResponse = false;
				return null;
			}
			throw new EncodingException(622,
				"Server disconnected before responding.");
		}
	}	

	/**
	 * Handle received packets
	 * @param packet
	 * @return false if the packet was not handled
     */	
	private boolean handleCimdPacket(CimdPacket packet) {

		int command =  packet.getCommand();

		switch (command) {
			// deliver message
			case 20 : {
				// Part fields are per message. Data coding is reset because tag 30 may be absent,
				// and bytes stays null unless tag 34 arrives.
				byte partIndex = 0;
				byte partCount = 0;
				byte msgRef = 0;
				messageInDataCoding = 0;
				byte[] bytes = null;
				
				while (packet.hasNext()) {					
					int type = packet.nextTag();
					if (type == 21)
						messageInDestAddress = packet.nextString();
					else if (type == 23)
						messageInSourceAddress = packet.nextString();
					else if (type == 60)
						messageInTimestamp = packet.nextString();
					else if (type == 32) {						
						byte[] udh = packet.nextBytes();
						// The concatenation data is taken from the last three UDH bytes, so the
						// element is assumed to end the header.
						if (udh != null && udh.length >= 6 &&
							udh[udh.length-4] == 3) {
							msgRef = udh[udh.length-3];
							partCount = udh[udh.length-2];
							partIndex = udh[udh.length-1];
						}						
					} else if (type == 33)
						messageInMessage = packet.nextString();
					else if (type == 34)
						bytes = packet.nextBytes();
					else if (type == 52)
						messageInProtocolId = (byte) packet.nextInt();
					else if (type == 30)
						messageInDataCoding = (byte) packet.nextInt();
					else packet.skipValue();
				}

				if (bytes != null) {
					// Data coding 8 selects UTF-16 for tag 34 bytes; other codings use the default
					// conversion.
					if (messageInDataCoding == 8) {
						messageInMessage = Base64.toText(bytes, "UTF-16");
					} else {
						messageInMessage = Base64.toText(bytes);
					}
				}

				// notify
				int[] result1 = new int[1];
				result1[0] = 0;
				notifyDeliver(messageInSourceAddress, "", "",
					messageInMessage, partIndex, partCount, msgRef,
					messageInDestAddress, result1);
								
				CimdPacket response = packet.createResponse();

				// Tag 900 is added only on failure. MessageInError wins over the listener result
				// and is cleared after one use.
				if (messageInError != 0 || result1[0] != 0) {
					
					int result2 = messageInError;
					messageInError = 0;
					if (result2 == 0)
						result2 = result1[0];
					response.addInt(900, result2);
				}
				writeCimd(response);
				break;
			}
			
			// status report
			case 23 : {
				String messageId = "";
				String sourceAddr = "";
				int statusCode = 0;
				int networkErrorCode = 0;
				
				while (packet.hasNext()) {
					int tag = packet.nextTag();
					// Builds " dest:timestamp", trimmed below, matching the id format
					// queryMessageStatus and cancelMessage accept.
					if (tag == 21)
						messageId += " " + packet.nextString();
					else if (tag == 60)
						messageId += ":" + packet.nextString();
					else if (tag == 61)
						statusCode = packet.nextInt();
					else if (tag == 62)
						networkErrorCode = packet.nextInt();
					else if (tag == 63)
						sourceAddr = packet.nextString();
					else
						packet.skipValue();
				}
				
				notifyMessage(messageId.trim(),	statusCode, networkErrorCode, sourceAddr);
				
				CimdPacket response = packet.createResponse();
				if (messageInError != 0) {
					response.addInt(900, messageInError);
					messageInError = 0;
				}
				writeCimd(response);
				break;
			}
			case 98 :				
				// Error and nack packets end any wait and record the error instead of being
				// queued.
				waitingForResponse = false;
				setError((Exception) new EncodingException(620, packet.getErrorCode() + ": " + packet.getErrorText()));
				break;
				
			case 99 :					
				waitingForResponse = false;
				setError((Exception) new EncodingException(620, "Nack error: " + packet.nextString()));
				break;

			// Unhandled commands are queued as responses by the caller.
			default :
				// otherwise, queue the packet
				return false;
		}
		return true;
	}
	
	/**
	 * Check for valid range, set sequence number
	 * @return Next odd sequence number
	 */
	private int nextCimdSequence() {
		// Shares sequenceNumber with SMPP. Values 1..128 map to the odd numbers 1..255: 128 gives
		// 255, and the next call resets to 1 and gives 1.
		if (sequenceNumber > 128 || sequenceNumber < 1)
			sequenceNumber = 1;
				
		return (sequenceNumber++)*2-1;
	}

	/**
	 * 
	 * Checks if specified requiredProtocol is active. If not, throws
	 * an exception.
	 * @param requiredProtocol Protocol to verify, -1 for any
     */	
	private void requireProtocol(int requiredProtocol) throws EncodingException {		
		// Accepts protocolMode -1, 0 and 1. A required value of -1 means any mode passing this
		// check.
		if (protocolMode < -1 || protocolMode >= 2)
			throw new EncodingException(626, "Invalid protocol.");
		
		if (requiredProtocol == -1)
			return;
			
		if (protocolMode != requiredProtocol)
			throw new EncodingException(626,
				"This feature is not supported for current protocol.");
	}

	
	/**
	 * Returns esm class
	 * @return esm class
	 */
	private int getEsmClass() {	
		// Bits 0-1 mode, 2 and 5 type, 3-4 ANSI, 6-7 GSM. Mode 3, type 2 and GSM 1 give 0x03 |
		// 0x20 | 0x40 = 0x63.
		return messageMode |
			esmClassBits[messageType] |
			(ansiFeatures << 3) |
			(gsmFeatures << 6);
	}

	/**
	 * Sets this message according to supplied esm class
	 * @param esmClass Esm class
	 */
	private void applyEsmClass(int esmClass) {

		// set features
		gsmFeatures = (esmClass & 0xC0) >>> 6;
		ansiFeatures = (esmClass & 0x18) >>> 3;
		
		// set message type
		int typeBits = esmClass & 0x24;
		// Type bits matching no entry, e.g. 0x24, leave messageType unchanged.
		for (int i = 0; i < esmClassBits.length; i++) {
			if (typeBits == esmClassBits[i]) {
				messageType = i;
				break;
			}
		}
		
		// set message mode
		messageMode = esmClass & 0x03;
	}

	/**
	 * Returns registered delivery byte
	 * @return  Registered delivery byte
	 */
	private byte buildRegisteredDelivery() {
		
		byte b = 0;
		// Bits 0-1 MC receipt, 2-3 SME acknowledgement, bit 4 intermediate. Receipt 1,
		// acknowledgement 2 and intermediate give 0x01 | 0x08 | 0x10 = 0x19.
		b |= (byte) (mcReceipt & 0x03);
		b |= (byte) ((smeAcknowledgement & 0x03) << 2);
		b |= (byte) ((intermediateNotification ? 1 : 0) << 4);
		return b;
	}



	/**
	 * Returns textual representation of SMPP errors
	 * @return  Error description
	 */
	private String describeSmppError(int errorCode) {

		switch (errorCode) {
			// SMPP errors
			case 0x00000000 :
				return "no error";
			case 0x00000001 :
				return "message length is invalid";
			case 0x00000002 :
				return "command length is invalid";
			case 0x00000003 :
				return "command id is invalid";
			case 0x00000004 :
				return "invalid bind status";
			case 0x00000005 :
				return "already bound";
			case 0x00000006 :
				return "invalid priority value";
			case 0x00000007 :
				return "invalid registered delivery value";
			case 0x00000008 :
				return "MC error (system unavailable)";	
			case 0x0000000A :
				return "invalid source address";
			case 0x0000000B :
				return "invalid destination address";
			case 0x0000000C :
				return "invalid message id";
			case 0x0000000D :
				return "bind operation failed";
			case 0x0000000E :
				return "invalid password";
			case 0x0000000F :
				return "invalid user id";
			case 0x00000011 :
				return "cancel operation failed";
			case 0x00000013 :
				return "replace operation failed";
			case 0x00000014 :
				return "message queue full";
			case 0x00000015 :
				return "invalid service type";
			case 0x00000033 :
				return "invalid number of recipients";
			case 0x00000034 :
				return "invalid distribution list name";		
			case 0x00000040 :
				return "invalid recipient type";
			case 0x00000042 :
				return "submit with replace option invalid";
			case 0x00000043 :
				return "invalid esm class";
			case 0x00000044 :
				return "cannot submit to distribution list";
			case 0x00000045 :
				return "submit operation failed";
			case 0x00000048 :
				return "invalid source TON (Type Of Number)";
			case 0x00000049 :
				return "invalid source NPI (Numbering Plan Indicator)";
			case 0x00000050 :
				return "invalid destination TON (Type Of Number)";
			case 0x00000051 :
				return "invalid destination NPI (Numbering Plan Indicator)";
			case 0x00000053 :
				return "invalid system type";
			case 0x00000054 :
				return "invalid replace if present value";
			case 0x00000055 :
				return "invalid number of messages";
			case 0x00000058 :
				return "message throttled (exceeded message limit)";
			case 0x00000061 :
				return "invalid scheduled delivery value";
			case 0x00000062 :
				return "invalid expiration date";
			case 0x00000063 :
				return "invalid message id";
			case 0x00000064 :
				return "receiver temporary application error (retry message)";
			case 0x00000065 :
				return "receiver permanent application error (do not retry message)";
			case 0x00000066 :
				return "receiver reject errpr (message rejected)";
			case 0x00000067 :
				return "query operation failed";

			// TLV errors
			case 0x000000C0 :
				return "error in TLV options";
			case 0x000000C1 :
				return "TLV not allowed for this PDU";
			case 0x000000C2 :
				return "invalid TLV length";
			case 0x000000C3 :
				return "missing an expected TLV";
			case 0x000000C4 :
				return "invalid TLV value";
				
			case 0x000000FE :
				return "delivery failure";
			case 0x000000FF :
				return "unknown error";

			case 0x00000100 :
				return "unauthorized use of service type";
			case 0x00000101 :
				return "operation prohibited due to use";
			case 0x00000102 :
				return "service type unavailable";
			case 0x00000103 :
				return "service type denied due to use";
			case 0x00000104 :
				return "invalid data coding scheme";
			case 0x00000105 :
				return "invalid source address sub unit";
			case 0x00000106 :
				return "invalid destination address sub unit";
			case 0x00000107 :
				return "invalid broadcast frequency interval";	
			case 0x00000108 :
				return "invalid broadcast alias name";
			case 0x00000109 :
				return "invalid broadcast area format";
			case 0x0000010A :
				return "invalid number of broadcast areas";
			case 0x0000010B :
				return "invalid broadcast content type";
			case 0x0000010C :
				return "invalid broadcast message class";
			case 0x0000010D :
				return "broadcast operation failed";
			case 0x0000010E :
				return "query broadcast operation failed";
			case 0x0000010F :
				return "cancel broadcast operation failed";				
		}
		return "no error description available";
	}
	
	
	/**
	 * Describes specified command
	 * @return  Command description
	 */
	private String describeCommand(int commandId) {
		
		String description = "";
		// distinguish response/request from command id
		boolean isResponse = (commandId & 0x80000000) == 0x80000000;
		// The top bit marks a response, e.g. 0x80000004 gives "Submit SM Response".
		if (isResponse)
			commandId = commandId & 0x7FFFFFFF;

		// get command name
		switch (commandId) {
			
			// command codes
			case 0x00000000 :
				description = "No Operation";
				break;
			case 0x00000001 :
				description = "Bind As Receiver";
				break;
			case 0x00000002 :
				description = "Bind As Transmitter";
				break;
			case 0x00000003 :
				description = "Query SM";
				break;
			case 0x00000004 :
				description = "Submit SM";
				break;
			case 0x00000005 :
				description = "Deliver SM";
				break;
			case 0x00000006 :
				description = "Unbind";
				break;
			case 0x00000007 :
				description = "Replace SM";
				break;
			case 0x00000008 :
				description = "Cancel SM";
				break;
			case 0x00000009 :
				description = "Bind As Transceiver";
				break;
			case 0x00000015 :
				description = "Enquire Link";
				break;
			case 0x00000021 :
				description = "Submit Multi";
				break;
			case 0x00000103 :
				description = "Data SM";
				break;
			default :
				description = "Unrecognized command";
		}
		if (isResponse)
			description += " Response";
		
		return description;
	}

}
