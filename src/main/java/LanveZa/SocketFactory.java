package LanveZa;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

/** Creates and tunes the sockets and files a component uses. */
interface SocketFactory {
    boolean shouldSkipBinding(DatagramSocket o);
    void setSocketReceiveBuffer(Socket socket, int sizeInBytes) throws SocketException;
    void setSocketSendBuffer(Socket socket, int sizeInBytes) throws SocketException;
    DatagramSocket createDatagramSocket(InetAddress localAddr, int localPort, boolean useIPv6) throws IOException;
    void connectSocket(DatagramSocket socket, InetAddress remoteAddress, int remotePort);
    void setDatagramReceiveBuffer(DatagramSocket socket, int sizeInBytes) throws SocketException;
    void setDatagramSendBuffer(DatagramSocket socket, int sizeInBytes) throws SocketException;
    void setPacketData(DatagramPacket packet, byte[] buf, int offset, int sizeInBytes);
    File createTempFile() throws EncodingException;
    File createTempFileIn(String tempDir) throws EncodingException;
    File[] listRoots();
    RandomAccessFile createPreallocatedFile(String name, long sizeInBytes) throws IOException;
}
