/*
 * Hosts the native-communication endpoint: activate creates the host with this object as its
 * delegate and registers a framework listener, and once the framework reports STARTED a
 * PipeConnector feeds pipe connections into that host. The host passes each request to execute,
 * which routes it to the handler HandlerRegistry holds for the request's call name, bracketed by
 * PerformanceMonitor start and stop and by optional tracing. Client connects and disconnects set
 * an activity flag and are published as events while a publisher is bound. That flag and the
 * host's active client count decide whether the service may shut down.
 */
package com.adobe.csi.internal.ncomm;

import com.adobe.csi.core.logging.Logger;
import com.adobe.csi.core.observer.ILifecycleNotifier;
import com.adobe.csi.core.observer.IPublisher;
import com.adobe.csi.ncomm.IRequestHandler;
import com.adobe.csi.utils.PerformanceMonitor;
import com.adobe.versioncue.nativecomm.NativeCommException;
import com.adobe.versioncue.nativecomm.host.HostFactory;
import com.adobe.versioncue.nativecomm.host.IClient;
import com.adobe.versioncue.nativecomm.host.IHostDelegate;
import com.adobe.versioncue.nativecomm.host.INCommHost;
import com.adobe.versioncue.nativecomm.host.IRequest;
import com.adobe.versioncue.nativecomm.msg.NCMap;

import java.io.EOFException;
import java.io.IOException;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.service.component.ComponentContext;

public class NCommDelegate implements IHostDelegate, FrameworkListener,
  ILifecycleNotifier {

  private static final Logger LOGGER = Logger.getLogger(NCommDelegate.class);

  /**
   * Boolean.getBoolean reads the system property once at class load, so tracing is on only if
   * adfs.traceNComm was "true" at that point.
   */
  private static final boolean DO_TRACE = Boolean.getBoolean("adfs.traceNComm");

  private static final String CLIENT_CONNECTED_EVENT_ID = "csi.client-connected";

  private static final String CLIENT_DISCONNECTED_EVENT_ID = "csi.client-disconnected";

  private static final String BUNDLE_ID = "com.adobe.csi.ncomm";

  /**
   * Option ids handed to isTraceOptionSet, which answers with the same global flag for every id.
   */
  private static final String TRACING_OPTION_REQ_METHOD = BUNDLE_ID
    + "/request/name";

  private static final String TRACING_OPTION_REQ_PARAM = BUNDLE_ID
    + "/request/parameter";

  /**
   * Created in activate; canShutDownService, frameworkEvent and deactivate all dereference it, so
   * activate has to run first.
   */
  private INCommHost host;

  private IPublisher publisher;

  private PipeConnector connector;

  /**
   * A single flag, not a count: any disconnect clears it even if another client is still
   * connected, which is why canShutDownService also asks the host for its active clients. It is
   * volatile so a write from a connect callback is visible to the thread calling
   * canShutDownService.
   */
  private volatile boolean activityLatch;

  public NCommDelegate() {
    super();
  }

  public String identifier() {
    return "com.adobe.csi";
  }

  public void execute(final INCommHost theHost, final IRequest request)
    throws NativeCommException {
    long traceStart = 0;
    try {
      final String call = request.call();
      // A null handler means nothing is registered for the call or no registry is active; the
      // request is then failed with "ncomm.noHandler".
      final IRequestHandler handler = HandlerRegistry.getHandler(call);
      handleTracingStart(request, handler);
      // Taken after handleTracingStart, so logging the parameters is not counted in the traced
      // duration.
      traceStart = System.currentTimeMillis();
      if (handler != null) {
        handler.handle(request);
      } else {
        request.fail("ncomm.noHandler",
          "Unsupported request: " + request.call());

        LOGGER.warn("Received unsupported request: " + request.call());
      }
    } finally {

      // Jobs are running independent of the request. Only stop it here if no
      // jobIds are specified. Otherwise the job has to be stopped after its
      // execution.
      if (request.results().containsKey("jobId") == false) {
        PerformanceMonitor.stop(null); // stop any running performance monitor
      }
    }
    // Reached only when the try block completes normally; a thrown exception leaves execute after
    // the finally block, without end tracing.
    handleTracingEnd(request, traceStart);
  }

  public void clientConnected(final INCommHost theHost, final IClient client) {
    this.activityLatch = true;
    // Reading the field once into a local keeps an unsetPublisher between the null check and the
    // call from causing a NullPointerException.
    final IPublisher p = this.publisher;
    if (p != null) {
      p.notify(CLIENT_CONNECTED_EVENT_ID, client);
    }
  }

  public void clientDisconnected(final INCommHost theHost, final IClient client) {
    this.activityLatch = false;
    final IPublisher p = this.publisher;
    if (p != null) {
      p.notify(CLIENT_DISCONNECTED_EVENT_ID, client);
    }
  }

  public void ncommError(final INCommHost theHost, final Throwable e) {
    // EOFException is a subclass of IOException, so it has to be tested first; a closed client
    // connection is logged only at trace level.
    if (e instanceof EOFException) {
      LOGGER.trace("Client connection '" + Thread.currentThread().getName() +
        "' closed!!");
    } else if (e instanceof IOException) {
      LOGGER.error(e.getMessage());
    } else {
      LOGGER.error("Caught exception", e);
    }

  }

  public boolean canShutDownService() {
    // Example: after one connect and one disconnect the flag is false, and with zero active
    // clients shutdown is allowed; if the flag is still true, shutdown is refused even with zero
    // active clients.
    final boolean hasActivity = this.activityLatch || this.host.activeClients() > 0;
    return hasActivity == false;
  }

  public void serviceShutdown() {
  }

  public void frameworkEvent(final FrameworkEvent event) {
    if (FrameworkEvent.STARTED == event.getType()) {
      // The pipe is opened only after the framework has fully started; if opening fails, the
      // event's bundle is stopped, and any failure to stop is rethrown unchecked.
      try {
        connector = new PipeConnector(host);
      } catch (final IOException e) {
        LOGGER.fatal("Cannot open ncomm pipe", e);
        try {
          event.getBundle().stop();
        } catch (final Throwable th) {
          throw new RuntimeException(th);
        }
      }
    }
  }

  protected void activate(final ComponentContext context) {
    // The host must exist before the listener is added, because the STARTED event builds the
    // PipeConnector from it.
    this.host = HostFactory.createHost(this);

    final BundleContext bc = context.getBundleContext();
    bc.addFrameworkListener(this);
  }

  protected void deactivate(final ComponentContext context) {
    final BundleContext bc = context.getBundleContext();
    bc.removeFrameworkListener(this);

    // The connector stays null if STARTED never arrived or opening the pipe failed.
    if (this.connector != null) {
      this.connector.stop();
    }

    this.host.dispose();
  }

  protected void setPublisher(final IPublisher aPublisher) {
    this.publisher = aPublisher;
  }

  protected void unsetPublisher(final IPublisher aPublisher) {
    // The argument is ignored; the field is cleared whatever publisher is passed.
    this.publisher = null;
  }

  private void handleTracingStart(final IRequest request,
    final IRequestHandler handler) {
    final String methodName = request.call();

    // The monitor started here is stopped in execute's finally block, unless the results carry a
    // jobId.
    PerformanceMonitor.start(methodName);

    if (isTraceOptionSet(TRACING_OPTION_REQ_METHOD) == true) {
      final StringBuilder buffer = new StringBuilder();
      buffer.append("Ncomm: ");
      buffer.append(methodName);
      buffer.append(", Handler: ");
      if (handler == null) {
        buffer.append("<null>");
      } else {
        buffer.append(handler.getClass().getName());
      }
      LOGGER.debug(buffer);
    }
    if (isTraceOptionSet(TRACING_OPTION_REQ_PARAM) == true) {
      printNCMap(request.params(), request.call(), "Parameters");
    }
  }

  private void handleTracingEnd(final IRequest request, final long startTime) {
    if (isTraceOptionSet(TRACING_OPTION_REQ_PARAM) == true) {
      printNCMap(request.results(), request.call(), "Results");
      final long duration = System.currentTimeMillis() - startTime;
      LOGGER.trace("Duration: " + duration + " ms");
    }
  }

  private void printNCMap(final NCMap map, final String methodName,
    final String prefix) {
    final StringBuilder buffer = new StringBuilder();
    buffer.append("Ncomm: ");
    buffer.append(methodName);
    buffer.append(" ");
    buffer.append(prefix);
    buffer.append(":\n");
    buffer.append(map.toString());
    LOGGER.trace(buffer);
  }

  @SuppressWarnings("unused")
  private boolean isTraceOptionSet(final String traceOptionId) {
    return DO_TRACE; // hook where to allow fine-grained
    // control of various trace options
  }
}
