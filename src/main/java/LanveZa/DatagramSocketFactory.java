/*
 * Supplies plain java.net and java.io implementations of SocketFactory. Datagram sockets are
 * created, connected and tuned with no extra wrapping, and packet buffers are set directly.
 * Temporary, root and preallocated files come from the standard file APIs. All four buffer-size
 * setters share one rule: only sizes above 2048 bytes are applied. Binding is never skipped.
 */
package LanveZa;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * SocketFactory implementation that creates plain Datagram Socket and files.
 * The createTempFile and listRoots are using the default implementation of Java
 * and createPreallocatedFile only sets the length of the file.
 */
class DatagramSocketFactory implements SocketFactory
{
    public boolean shouldSkipBinding(DatagramSocket o)
    {
        return false;
    }

    public void setSocketReceiveBuffer(Socket socket, int sizeInBytes)
        throws SocketException
    {
        // Sizes of 2048 bytes or less are ignored, leaving the socket's current buffer size; for
        // example, 1024 changes nothing while 4096 is applied.
        if (sizeInBytes > 2048)
            socket.setReceiveBufferSize(sizeInBytes);
    }

    public void setSocketSendBuffer(Socket socket, int sizeInBytes)
        throws SocketException
    {
        if (sizeInBytes > 2048)
            socket.setSendBufferSize(sizeInBytes);
    }

    public DatagramSocket createDatagramSocket(InetAddress localAddr,
                                               int localPort,
                                               boolean useIPv6)
        throws IOException
    {
        // useIPv6 is not consulted; the socket binds to localAddr and localPort as given. With the
        // standard DatagramSocket, port 0 picks any free port.
        return new DatagramSocket(localPort, localAddr);
    }

    public void connectSocket(DatagramSocket socket,
                              InetAddress remoteAddress,
                              int remotePort)
        throws IllegalArgumentException, SecurityException
    {
        socket.connect(remoteAddress, remotePort);
    }

    public void setDatagramReceiveBuffer(DatagramSocket socket, int sizeInBytes)
        throws SocketException
    {
        if (sizeInBytes > 2048)
            socket.setReceiveBufferSize(sizeInBytes);
    }

    public void setDatagramSendBuffer(DatagramSocket socket, int sizeInBytes)
        throws SocketException
    {
        if (sizeInBytes > 2048)
            socket.setSendBufferSize(sizeInBytes);
    }

    public void setPacketData(DatagramPacket packet,
                              byte[] buf,
                              int offset,
                              int sizeInBytes)
    {
        packet.setData(buf, offset, sizeInBytes);
    }

    public File createTempFile()
        throws EncodingException
    {
        return createTempFileIn(null);
    }

    public File createTempFileIn(String tempDir)
        throws EncodingException
    {
        try {
            File d = null;
            // A null, empty or non-existent directory leaves d null, so File.createTempFile falls
            // back to the system default temporary directory.
            if (tempDir != null && tempDir.length() > 0) {
                d = new File(tempDir);
                if (!d.exists())
                    d = null;
            }
            // A null suffix makes Java use ".tmp", so the name is "ipw", then a generated part,
            // then ".tmp".
            return File.createTempFile("ipw", null, d);
        } catch (IOException e) {
            // The IOException is reported as EncodingException code 285, with a message built from
            // the cause.
            String msg = "Error creating temporary file: " +
                EncodingException.describe(e);
            throw new EncodingException(285, msg);
        }
    }

    public File[] listRoots()
    {
        return File.listRoots();
    }

    public RandomAccessFile createPreallocatedFile(String name,
                                                   long sizeInBytes)
        throws IOException
    {
        // Mode "rw" creates the file if it does not exist and opens it for reading and writing.
        RandomAccessFile f = new RandomAccessFile(name, "rw");
        // Seeking to sizeInBytes before setLength leaves the file pointer at the end of the
        // preallocated region. setLength also truncates an existing longer file to that size.
        f.seek(sizeInBytes);
        f.setLength(sizeInBytes);
        return f;
    }
}
