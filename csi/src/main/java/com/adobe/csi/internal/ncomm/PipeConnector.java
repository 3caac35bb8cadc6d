/*
 * Opens a per-user stream pipe server and, on a thread started by the constructor, accepts pipe
 * clients one after another, handing each pipe's buffered streams to the host as a new connection.
 * The pipe sits under /tmp on Mac OS X and in the Windows named-pipe namespace otherwise. Its name
 * joins the ncomm.pipeNamePrefix property (or a default) with the user name. stop closes the
 * server; once accept throws, the loop ends and the thread finishes.
 */
package com.adobe.csi.internal.ncomm;

import com.adobe.csi.core.logging.Logger;
import com.adobe.csi.pipes.IPipe;
import com.adobe.csi.pipes.IPipeFactory;
import com.adobe.csi.pipes.IPipeServer;
import com.adobe.csi.pipes.Piper;
import com.adobe.versioncue.nativecomm.NativeCommException;
import com.adobe.versioncue.nativecomm.host.INCommHost;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;

public class PipeConnector implements Runnable {

  /**
   * 16384 bytes, used both for the pipe server buffers and for the buffered stream wrappers.
   */
  private static final int BUFFER_SIZE = 1 << 14;

  private final INCommHost host;

  private final IPipeServer server;

  public PipeConnector(final INCommHost theHost) throws IOException {
    this.host = theHost;
    final IPipeFactory fac = Piper.getFactory();
    final String pipeName = getPipename();
    this.server = fac.createStreamServer(pipeName, BUFFER_SIZE, BUFFER_SIZE);
    final Thread t = new Thread(this, "PipeConnector - " + pipeName);
    // A non-daemon thread keeps the JVM alive while the accept loop is running.
    t.setDaemon(false);
    t.start();
  }

  public void run() {
    IPipe pipe = tryAccept();
    while (pipe != null) {
      try {
        synchronized (this) {
          this.host.addConnection(new BufferedInputStream(
            pipe.getInputStream(), BUFFER_SIZE), new BufferedOutputStream(
            pipe.getOutputStream(), BUFFER_SIZE));

          // Wakes any thread waiting on this connector's monitor after each connection is added.
          notifyAll();
        }
      } catch (final NativeCommException nce) {
        // A failed connection is logged and its pipe closed; the loop goes on accepting further
        // clients.
        Logger.getLogger(this.getClass()).error(this, nce);
        try {
          // A close failure is ignored because the pipe is abandoned either way.
          pipe.close();
        } catch (final IOException ioe) {
        }
      }
      pipe = tryAccept();
    }
  }

  public void stop() {
    try {
      this.server.close();
    } catch (final IOException ioe) {
      // Ignored
    }
  }

  private IPipe tryAccept() {
    try {
      return this.server.accept();
    } catch (final IOException ioe) {
      // a failed accept ends the accept loop
    }
    // Null is the value that ends the loop in run.
    return null;
  }

  private String getPipename() {
    final String user = System.getProperty("user.name");

    if (isMacOSX() == true) {
      // tilde won't expand to user.home for us
      final String pipe = "/tmp/" + getPipePrefix() + user;
      final File f = new File(pipe);
      // Deletes a leftover file of the same name before the server creates the pipe; deleteOnExit
      // removes it again at normal JVM exit. For user name u and the default prefix, the path is
      // /tmp/com.adobe.csi-CS5_5-u.
      f.delete();
      f.deleteOnExit();
      return pipe;
    } else {
      // The Java string yields the path \\.\pipe\ followed by the prefix and user name.
      return "\\\\.\\pipe\\" + getPipePrefix() + user;
    }
  }

  private String getPipePrefix() {
    return System.getProperty("ncomm.pipeNamePrefix", "com.adobe.csi-CS5_5-");
  }

  private boolean isMacOSX() {
    // Lowercasing lets the prefix test match whatever case os.name uses.
    final String os = System.getProperty("os.name").toLowerCase();
    return os.startsWith("mac os x");
  }
}
