package LanveZa;

//////////
//This is an internal class
class TargetForwarder implements TransferListener{
	EventCallback target;
	 
	public TargetForwarder(EventCallback c){
		this.target = c;
	}
	public void onData(byte[] data, String path, long event, int len){
		if( this.target != null)
			this.target.notifyEvent(event,len);
	}
	  
	public void onNames(String[] names, boolean[] flags){
	}
	public void onItem(
		String serviceName,
		int index,
		int total,
		String id,
		boolean[] flags){}
	public void onAttribute(int attributeIndex, boolean[] flags){}
	public void onUpdate(int i){}
}
