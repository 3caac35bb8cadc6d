/*
 * Serves a named pipe on its own non-daemon thread, hands each accepted connection to
 * HostController and counts live handlers. When the last connection closes and no drives are
 * mounted, the closing thread waits out a grace period. If nothing has reconnected or mounted by
 * then, it closes the pipe, stops the OSGi system bundle and exits the process.
 */
package com.adobe.csi.ncomm;

import com.adobe.csi.core.logging.Logger;
import com.adobe.csi.internal.ncomm.MountOberver;
import com.adobe.drive.pipes.IPipe;
import com.adobe.drive.pipes.IPipeFactory;
import com.adobe.drive.pipes.IPipeServer;
import com.adobe.drive.pipes.Piper;
import com.adobe.versioncue.nativecomm.NativeCommException;
import com.adobe.versioncue.nativecomm.host.HostController;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;

import org.osgi.framework.BundleContext;

class PipeConnector implements Runnable {
  private static final int BUFFER_SIZE = 16384;
  private final BundleContext context;
  private final IPipeServer server;
  private int handlerCount = 0;
  private long timeToDie;

  public PipeConnector(BundleContext context, String pipeName) throws IOException {
    this.context = context;
    IPipeFactory fac = Piper.getFactory();
    server = fac.createStreamServer(pipeName, BUFFER_SIZE, BUFFER_SIZE);
    final Thread t = new Thread(this, "PipeConnector - " + pipeName);
    t.setDaemon(false);
    t.start();
  }

  public void run() {
    // The loop ends once accept throws, for example after stop or closeServer has closed the
    // server.
    for (IPipe pipe = tryAccept(); pipe != null; pipe = tryAccept()) {
      try {
        synchronized (this) {
          HostController.addConnection(new BufferedInputStream(pipe.getInputStream(), BUFFER_SIZE), new BufferedOutputStream(
              pipe.getOutputStream(), BUFFER_SIZE), new Runnable() {
            public void run() {
              connectionClosed();
            }

          });
          // Counted under the monitor, so a handler waiting in connectionClosed sees the new
          // connection once its wait ends.
          handlerCount++;
          notifyAll();
        }
      } catch (NativeCommException nce) {
        Logger.getLogger(getClass()).error(this, nce);
        try {
          pipe.close();
        } catch (IOException ioe) {
        }
      }
    }
  }

  public void stop() {
    try {
      server.close();
    } catch (IOException ioe) {
    }
  }

  private IPipe tryAccept() {
    try {
      return server.accept();
    } catch (IOException ioe) {
      return null;
    }
  }

  private void connectionClosed() {
    synchronized (this) {
      // Each close pushes the shared deadline forward, so an already waiting thread keeps waiting
      // if another connection closes meanwhile.
      timeToDie = System.currentTimeMillis() + getTimeout();
      if (handlerCount > 1 || MountOberver.areDrivesMounted()) {
        handlerCount--;
        return;
      }
      try {
        Thread.currentThread().setName("Shall I Die?");
        long now;
        while ((now = System.currentTimeMillis()) < timeToDie) {
          // wait releases the monitor, which lets run register new connections; an early wake-up
          // just recomputes the remaining time.
          wait(timeToDie - now);
        }
      } catch (InterruptedException e) {
      }
      handlerCount--;
      // A connection accepted during the wait keeps handlerCount above zero here, so the process
      // stays up.
      if (handlerCount == 0 && !MountOberver.areDrivesMounted()) {
        closeServer();
        try {
          context.getBundle(0L).stop();
        } catch (Throwable t) {
        }
        System.exit(0);
      }
    }
  }

  private int getTimeout() {

    int timeout = Integer.getInteger("com.adobe.csi.ncomm.timeout", 5);
    // The property is in minutes and defaults to 5, giving 5 * 60 * 1000 = 300000 ms.
    return timeout * 60 /*sec */* 1000 /*msec*/;
  }

  private void closeServer() {
    try {
      server.close();
    } catch (IOException e) {
      //ignore
    }
  }

}
