/*
 * Runs one unit of work and drives it to a single end state (success, fail, cancel or abort), with
 * callbacks, timeouts, progress estimates and an event trace. A state set while run() has not
 * completed is held as a pending state and becomes the end state when run() finishes. A state set
 * after that is applied at once, and its callbacks are passed to KosUtil.execute. The first state
 * set wins; later ones are only traced. One lock object guards run start, state changes, the
 * finished flag and the onFinished list, and waitUntilFinished blocks on it until the end-state
 * callbacks have run.
 */
package com.ixsavex.kos.commons.util.concurrent.future;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonView;
import com.ixsavex.kos.commons.util.AttributeAware;
import com.ixsavex.kos.commons.util.ClientAttributeAware;
import com.ixsavex.kos.commons.util.KosUtil;
import com.ixsavex.kos.commons.util.ReasonData;
import com.ixsavex.kos.commons.util.ReasonException;
import com.ixsavex.kos.commons.util.Terminable;
import com.ixsavex.kos.commons.util.Tracker;
import com.ixsavex.kos.commons.util.concurrent.future.trace.FutureTrace;
import com.ixsavex.kos.commons.util.concurrent.future.trace.FutureTraceEvent;
import com.ixsavex.kos.commons.util.concurrent.future.trace.FutureTraceLabelEvent;
import com.ixsavex.kos.commons.util.concurrent.future.trace.FutureTraceListener;
import com.ixsavex.kos.commons.util.concurrent.future.trace.FutureTraceStateEvent;
import com.ixsavex.kos.commons.util.concurrent.future.trace.FutureTraceTimeEvent;
import com.ixsavex.kos.commons.util.json.JsonViewWrapper;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.Getter;
import lombok.SneakyThrows;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

/**
 * A unit of asynchronous work specifically designed for KOS applications.
 * It supports setting the state to success, fail, cancel or abort. A
 * developer can write a synchronous program and call {@code FutureWork}
 * state methods to manage the state and result.
 *
 */
@Slf4j
@ToString(of = { "name", "id", "endState", "reason", "runStarted", "runComplete" })
public class FutureWork implements Runnable, Tracker, Terminable, ClientAttributeAware, AttributeAware {

	// Marker passed to JsonView on the getters that belong in the serialized view of a future,
	// such as id, end state, reason, progress and tracker.
	public interface View {
	}

	// Reason given to abort by setTimeout(long) when the timeout expires.
	public static final String REASON_errTimedOut = "errTimedOut";
	// Reason given to abort when a START callback throws. The resulting pending state keeps run()
	// from calling the runnable.
	public static final String REASON_errStartCallbackFailed = "errStartCallbackFailed";

	// the next id to used in this instance of the JVM
	private static final AtomicInteger nextId = new AtomicInteger(1);

	// the next trace index used in this instance of the JVM
	private static final AtomicInteger nextTraceIndex = new AtomicInteger(1);

	// the work name
	@Getter
	private String name;

	// the work id
	@Getter(onMethod = @__(@JsonView(View.class)))
	private int id;

	// the asynchronous work to execute in the run() method
	private FutureRunnable runnable;

	// the work estimated time in milliseconds
	@Getter(onMethod = @__(@JsonIgnore))
	private long estimatedTimeMs;

	// the amount of time in milliseconds to allow aborted work to continue
	// before abandoning it
	@Getter
	private int abortAbandonedTimeoutMs;

	// Monotonic time at which run() began; zero means it has not started. The remaining-time and
	// end-time getters read zero as "the estimate is not counting down yet".
	@Getter(onMethod = @__(@JsonIgnore))
	private long startTimeMono;

	// the state trying to be set on the future
	private FutureState preState;

	// the state the future was successfully set to
	@Getter(onMethod = @__(@JsonView(View.class)))
	private FutureState endState;

	// the reason for the end state
	@Getter(onMethod = @__(@JsonView(View.class)))
	private String reason;

	// the reason data for the end state
	@Getter(onMethod = @__(@JsonView(View.class)))
	private ReasonData reasonData;

	// associated callbacks
	private FutureCallbacks callbacks;

	// indicates if runner has started
	@Getter
	@JsonIgnore
	private boolean runStarted;

	// indicates if runner has completed
	@Getter
	@JsonIgnore
	private boolean runComplete;

	// indicates if future has been finished
	private boolean finished;

	// a timeout object used when a timeout is set
	private Timeout timeout;

	// misc data associated with future
	private Object data;

	// an optional tracker
	private String tracker;

	// client data associated with future
	@Getter(onMethod = @__(@JsonView(View.class)))
	private JsonViewWrapper clientData;

	// a lock
	private final Object lock;

	// indicates if the work can be interrupted in set state methods
	@Getter(onMethod = @__(@JsonIgnore))
	private boolean interruptable;

	// the thread the runnable is running in
	private Thread thread;

	// Event trace for this future. It is created in the constructor and handed to every
	// FutureTraceListener returned by KosUtil.
	private FutureTrace trace;

	// Explicit progress percentage. While null, getProgress derives progress from the estimated
	// and remaining time.
	private Integer progress;

	// Parent future. getRootFuture walks up through it, and setParent records its id on the trace.
	private FutureWork parent;

	// Free-form note; every change is also recorded as a label event in the trace.
	@Getter(onMethod = @__(@JsonView(View.class)))
	private String note;

	// When set, a runnable that returns normally does not trigger success, so some other caller
	// must set the end state.
	private boolean extended;
	// Runnables queued by whenFinished before the future finished. reachedEndState runs them once
	// and then drops the list; the list is created lazily under the lock.
	private List<Runnable> onFinished;

	// client attributes
	private Map<String, JsonViewWrapper> clientAttrMap;

	// generic attributes
	private Map<Object, Object> attrMap;

	/**
	 * Creates base future instance.
	 *
	 * @param name
	 *           the name
	 */
	protected FutureWork(String name) {
		// remember the name
		this.name = name;
		// compute the id
		id = nextId.getAndIncrement();
		// create the callbacks object
		callbacks = new FutureCallbacks(this);
		// create
		lock = new Object();
		// create
		clientData = new JsonViewWrapper();
		// Client attributes use a concurrent map, while generic attributes get a plain map created
		// lazily under the instance monitor.
		clientAttrMap = new ConcurrentHashMap<>();

		// create trace
		trace = new FutureTrace(this);
		// add create event
		add(new FutureTraceEvent("create"));

		// notify listeners of new trace
		for (FutureTraceListener listener : KosUtil.getFutureTraceListeners()) {
			// Listeners are told about the trace right after it exists, so the create event is
			// already in it.
			listener.onTraceCreated(trace);
		}
	}

	/**
	 * Creates asynchronous work with no runnable and an estimated time.
	 * 
	 * @param name
	 *           the name
	 * @param estimatedTimeMs
	 *           the estimated time in milliseconds to set as remaining
	 */
	public FutureWork(String name, long estimatedTimeMs) {
		this(name);
		// A negative estimate is clamped to zero, so -50 becomes 0, and getProgress then reports 0
		// until an estimate or explicit progress is set.
		this.estimatedTimeMs = Math.max(estimatedTimeMs, 0);
	}

	/**
	 * Creates asynchronous work with runnable and estimated time.
	 * 
	 * @param name
	 *           the work name
	 * @param runnable
	 *           the runnable
	 * @param estimatedTimeMs
	 *           the estimated time in milliseconds to set as remaining
	 */
	public FutureWork(String name, FutureRunnable runnable, long estimatedTimeMs) {
		this(name);
		this.runnable = runnable;
		this.estimatedTimeMs = Math.max(estimatedTimeMs, 0);
	}

	/**
	 * Creates asynchronous work with a runnable.
	 * 
	 * @param name
	 *           the work name
	 * @param runnable
	 *           the runnable
	 */
	public FutureWork(String name, FutureRunnable runnable) {
		this(name);
		// The estimate stays at zero, so progress reads 0 unless setEstimatedTimeMs,
		// setRemainingTimeMs or setProgress is used.
		this.runnable = runnable;
	}

	/**
	 * Sets the parent future.
	 * 
	 * @param work
	 *           the parent
	 */
	public void setParent(FutureWork work) {
		parent = work;
		// The parent must be non-null, because its id is read directly.
		trace.setParentId(work.id);

		// notify listeners of new trace
		for (FutureTraceListener listener : KosUtil.getFutureTraceListeners()) {
			listener.onTraceParentSet(trace);
		}
	}

	/**
	 * Sets the runnable.
	 * 
	 * @param runnable
	 *           the runnable to set
	 * @return this future
	 */
	public FutureWork setRunnable(FutureRunnable runnable) {
		// if already completed, throw exception
		if (runComplete) {
			// Refused once run() has finished, since the runnable would never be called. Before
			// that, the call is allowed.
			throw new IllegalStateException("Work already completed");
		}
		// remember runnable
		this.runnable = runnable;
		return this;
	}

	/**
	 * Executes this future work.
	 */
	public void execute() {
		// Passes this Runnable to KosUtil.execute. A second execute does nothing, because run()
		// returns at once when it has already started.
		KosUtil.execute(this);
	}

	// Final, so subclasses keep this sequence: mark started, start any timeout, fire START
	// callbacks, call the runnable, then apply the pending state. runComplete stays false
	// throughout, so every state set during this method only becomes pending. The closing step
	// turns it into the end state and calls reachedEndState on this same thread.
	@Override
	public final void run() {

		// guard against multiple executions, mark work started
		synchronized (lock) {
			// if already started, return
			if (runStarted) {
				// Only the first call gets past here. The check and the flag are set under the
				// lock, so two concurrent calls cannot both run the work.
				return;
			}
			runStarted = true;
			// The running thread is kept so that setState and interruptIfPending can interrupt it
			// from another thread. It is cleared once the runnable returns.
			thread = Thread.currentThread();
		}

		// add run event
		add(new FutureTraceEvent("run"));

		// require mono time to track remaining time
		startTimeMono = KosUtil.currentMonoMs();

		// set trace start time
		trace.setRunStartTime(KosUtil.currentTimeMs());

		// if work has a timeout, start it now
		if (timeout != null) {
			// A timeout set before run is started here, so its delay counts from the start of run,
			// not from the setTimeout call.
			timeout.start();
		}

		// log start
		log.debug("Work start: {}", this);

		// if no state, fire start callbacks
		if ((preState == null) && !callbacks.fireCallbacks(FutureEvent.START, this)) {
			// start callbacks failed, abort
			abort(REASON_errStartCallbackFailed);
		}

		// if pre-state not set by a start callback, execute runnable
		if ((preState == null) && (runnable != null)) {
			// Skipped when a START callback or an earlier caller already set a state. For example,
			// a future cancelled before it executes never calls its runnable.
			try {
				// add runnable start
				add(new FutureTraceEvent("runnableStart"));

				// auto success if runnable completes normally and future has
				// not been set to extend
				runnable.run(this);
				// This success only becomes pending, because runComplete is still false. If a
				// state was already pending, such as a cancel from another thread, the success is
				// ignored.
				if (!extended) {
					success();
				}

			} catch (Exception ex) {

				// An exception after a state is already pending is expected when interruptable
				// work was interrupted, so that InterruptedException is not logged.
				if (preState != null) {
					// ignore interruption
					if (interruptable && (ex instanceof InterruptedException)) {
						// ignoring
					} else {
						log.info("Work threw exception after setting state to {} : {}", preState, this, ex);
					}
				} else {
					// abort if not already set to terminate state
					log.info("Work threw exception, aborted : {}", this, ex);
				}

				// add runnable exception
				add(new FutureTraceEvent("runnableEx", ex));

				// record time
				trace.setRunEndTime(KosUtil.currentTimeMs());

				// check if reason setup exception
				if (ex instanceof ReasonException rex) {
					// A ReasonException supplies its own reason and reason data. Otherwise the
					// message becomes the abort reason, or the exception class's simple name when
					// the message is null. The abort changes nothing if a state is already pending,
					// so the earlier state wins.
					abort(rex.getReason(), rex.getReasonData());
				} else {
					abort(ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName());
				}
			} finally {
				// add runnable done
				add(new FutureTraceEvent("runnableDone"));

				// record time
				trace.setRunEndTime(KosUtil.currentTimeMs());
			}
		}

		// no longer need thread pointer
		thread = null;

		// mark run complete under the lock, so a state set by another thread meanwhile is either
		// pending here or made the end state by setState
		boolean reached = false;
		synchronized (lock) {
			runComplete = true;

			// if previous state set
			if ((preState != null) && (endState == null)) {
				// cancel any timeout, so it does not fire after the end state
				cancelTimeout();
				// set end state to previous state
				endState = preState;
				reached = true;
			}
		}
		// process the end state, outside the lock as setState does
		if (reached) {
			reachedEndState();
		}
	}

	/**
	 * Sets future in extended mode. Prevents the future from being
	 * automatically set to success when the runnable completes normally.
	 */
	public void extend() {
		// Only the first call records the trace event; repeated calls have no further effect.
		if (!extended) {
			add(new FutureTraceEvent("extended"));
			extended = true;
		}
	}

	/**
	 * Sets the future state to cancel with reason. See {@link
	 * #setState(FutureState, String, Object, Class<?>)} for details.
	 * 
	 * @param reason
	 *           cancel reason
	 */
	@Override
	public void cancel(String reason) {
		// Cancel goes through setState, so it is ignored when a pending or end state already
		// exists.
		cancel(reason, null, null);
	}

	/**
	 * Sets the future state to cancel with a reason.
	 * 
	 * @param reason
	 *           cancel reason
	 * @param data
	 *           misc data
	 * @param view
	 *           the json view
	 */
	public void cancel(String reason, Object data, Class<?> view) {
		setState(FutureState.CANCEL, reason, data, view);
	}

	/**
	 * Sets the future state to cancel with a reason. See
	 * {@link #setState(FutureState, String, Object, Class<?>)} for
	 * details.
	 * 
	 * @param reason
	 *           cancel reason
	 * @param reasonData
	 *           the reason data
	 */
	public void cancel(String reason, ReasonData reasonData) {
		setState(FutureState.CANCEL, reason, reasonData);
	}

	/**
	 * Sets the future state to abort with reason. See
	 * {@link #setState(FutureState, String, Object, Class<?>)} for details.
	 * 
	 * @param reason
	 *           abort reason
	 */
	@Override
	public void abort(String reason) {
		abort(reason, null, null);
	}

	/**
	 * Sets the future state to abort with a reason.
	 * 
	 * @param reason
	 *           abort reason
	 * @param data
	 *           misc data
	 * @param view
	 *           the json view
	 */
	public void abort(String reason, Object data, Class<?> view) {
		setState(FutureState.ABORT, reason, data, view);
	}

	/**
	 * Sets the future state to abort with a reason. See
	 * {@link #setState(FutureState, String, Object, Class<?>)} for
	 * details.
	 * 
	 * @param reason
	 *           abort reason
	 * @param reasonData
	 *           the reason data
	 */
	public void abort(String reason, ReasonData reasonData) {
		setState(FutureState.ABORT, reason, reasonData);
	}

	/**
	 * Sets the future state to fail with reason. See
	 * {@link #setState(FutureState, String, Object, Class<?>)} for details.
	 * 
	 * @param reason
	 *           fail reason
	 */
	public void fail(String reason) {
		fail(reason, null, null);
	}

	/**
	 * Sets the future state to fail with a reason. See
	 * {@link #setState(FutureState, String, Object, Class<?>)} for
	 * details.
	 * 
	 * @param reason
	 *           fail reason
	 * @param data
	 *           misc data
	 * @param view
	 *           the json view
	 */
	public void fail(String reason, Object data, Class<?> view) {
		setState(FutureState.FAIL, reason, data, view);
	}

	/**
	 * Sets the future state to fail with a reason. See
	 * {@link #setState(FutureState, String, Object, Class<?>)} for
	 * details.
	 * 
	 * @param reason
	 *           fail reason
	 * @param reasonData
	 *           the reason data
	 */
	public void fail(String reason, ReasonData reasonData) {
		setState(FutureState.FAIL, reason, reasonData);
	}

	/**
	 * Sets the future to success.
	 */
	public void success() {
		// Success carries no reason or reason data; setState clears them even if given.
		setState(FutureState.SUCCESS, null, null);
	}

	/**
	 * Sets the future state with a reason. If {@code FutureState.SUCCESS},
	 * the reason and data are discarded. If the runnable is still running,
	 * the state is queued and applied when it completes. If this future
	 * already has a state, the new state will be ignored.
	 * 
	 * @param state
	 *           the end state
	 * @param reason
	 *           the reason
	 * @param data
	 *           misc data
	 * @param view
	 *           the json view
	 */
	public void setState(FutureState state, String reason, Object data, Class<?> view) {
		// Null data gives null reason data and the view is dropped. Non-null data is wrapped
		// together with its view.
		setState(state, reason, data == null ? null : new ReasonData(data, view));
	}

	/**
	 * Sets the future state with a reason. If {@code FutureState.SUCCESS},
	 * the reason and reason data are discarded. If the runnable is still
	 * running, the state is queued and applied when it completes. If this
	 * future already has a state, the new state will be ignored.
	 * 
	 * @param state
	 *           the end state
	 * @param reason
	 *           the reason
	 * @param reasonData
	 *           the reason data, may be {@code null}
	 */
	public void setState(FutureState state, String reason, ReasonData reasonData) {

		// if success state, no reason and no reasonData
		if (state == FutureState.SUCCESS) {
			// Cleared before the lock, so a success never carries a reason, even in the trace
			// event recorded when it is ignored.
			reason = null;
			reasonData = null;
		}

		// use internal lock to guard state changes
		synchronized (lock) {
			// if ended, ignore trying to end again
			if ((endState != null) || (preState != null)) {
				// add event
				add(new FutureTraceStateEvent("afterState", state, reason));
				// First state wins. Once a pending or end state exists, later calls only add an
				// afterState trace event, so a cancel after success, or a second fail, changes
				// nothing.
				return;
			}

			// software state is not ended

			// if not already complete, queue end state
			if (!runComplete) {

				// remember end state desired
				preState = state;
				// While run() has not completed, the state is only queued, and run() turns it into
				// the end state when it finishes. End-state callbacks therefore wait for the
				// runnable to return, and a future that is never run stays pending.
				this.reason = reason;
				// If interruption is on and the work is running on another thread, that thread is
				// interrupted. INTERRUPT callbacks then fire while this lock is still held.
				this.reasonData = reasonData;

				// if interruption desired and running in another thread
				if (interruptable && (thread != null) && (thread != Thread.currentThread())) {
					// interrupt thread
					thread.interrupt();

					// add event
					add(new FutureTraceStateEvent("interrupt", state, reason));
					// fire interrupt calbacks
					callbacks.fireCallbacks(FutureEvent.INTERRUPT, this);
				}

				// add event
				add(new FutureTraceStateEvent("preState", state, reason));
				// done
				return;
			}

			// work is done running, save end state

			// NOTE: begin state changes

			// cancel any timeout
			cancelTimeout();

			// save end state
			endState = state;
			// Reached once run() has completed, as for extended work or work with no runnable. Any
			// timeout is cancelled first, so it does not fire after the end state.
			this.reason = reason;
			// reachedEndState is handed to KosUtil.execute outside the lock. It fires the state's
			// own event, then DONE or TERMINATE, then COMPLETE and FINISHED; ABORT, for example,
			// fires ABORT, TERMINATE, COMPLETE and FINISHED. It then sets remaining time to zero
			// and nulls the callback list, so callbacks must be registered before this point.
			this.reasonData = reasonData;

			// NOTE: end state changes

		}
		// remember this is called outside internal lock to allow user
		// callbacks to act on state or start new workers.
		KosUtil.execute(() -> reachedEndState());
	}

	/**
	 * Called when work reaches an end state. Executes callbacks and
	 * updates status.
	 */
	protected void reachedEndState() {
		// set trace end state
		trace.setEndState(endState);

		// set remaining to zero
		setRemainingTimeMs(0);

		// add event
		add(new FutureTraceStateEvent("endState", endState, reason));

		// execute callbacks for state
		callbacks.fireCallbacks(endState.getFutureEvent(), this);

		// if done
		if (endState.isDone()) {
			// execute callbacks for DONE
			callbacks.fireCallbacks(FutureEvent.DONE, this);
		}

		// if terminate
		if (endState.isTerminate()) {
			// execute callbacks for TERMINATE
			callbacks.fireCallbacks(FutureEvent.TERMINATE, this);
		}

		// execute callbacks for COMPLETE
		callbacks.fireCallbacks(FutureEvent.COMPLETE, this);

		// execute callbacks for FINISHED
		callbacks.fireCallbacks(FutureEvent.FINISHED, this);

		// null out callbacks no longer needed
		callbacks = null;

		// remember end time
		trace.setEndTime(KosUtil.currentTimeMs());

		// notify anyone waiting for finish
		synchronized (lock) {
			// mark finished
			finished = true;
			// notify
			lock.notifyAll();
		}

		// if any onFinished
		if (onFinished != null) {
			// go through onFinished
			for (Runnable r : onFinished) {
				// onFinished is read here after finished was set under the lock, so whenFinished
				// can no longer add to it. Each runnable is isolated, so one that throws is logged
				// and the rest still run.
				try {
					// run callback
					r.run();
				} catch (Exception ex) {
					// log
					log.error("Failed onFinished callback", ex);
				}
			}
			// done with onFinished
			onFinished = null;
		}
	}

	/**
	 * Indicates if this future is in and end state.
	 * 
	 * @return {@code true} if in an end state, otherwise {@code false}
	 */
	@JsonIgnore
	public boolean isEndState() {
		// True once the end state is applied. For a pending state that means after run() finishes;
		// isInterrupted reports the pending case.
		return (endState != null);
	}

	/**
	 * Indicates if this future is a success.
	 * 
	 * @return {@code true} if success, otherwise {@code false}
	 */
	@JsonIgnore
	public boolean isSuccess() {
		return (endState != null) && endState.isSuccess();
	}

	/**
	 * Indicates if this future is a fail.
	 * 
	 * @return {@code true} if fail, otherwise {@code false}
	 */
	@JsonIgnore
	public boolean isFail() {
		return (endState != null) && endState.isFail();
	}

	/**
	 * Indicates if this future is a cancel.
	 * 
	 * @return {@code true} if cancel, otherwise {@code false}
	 */
	@JsonIgnore
	public boolean isCancel() {
		return (endState != null) && endState.isCancel();
	}

	/**
	 * Indicates if this future is a abort.
	 * 
	 * @return {@code true} if abort, otherwise {@code false}
	 */
	@JsonIgnore
	public boolean isAbort() {
		return (endState != null) && endState.isAbort();
	}

	/**
	 * Indicates if this future is an done, includes both success and fail.
	 * 
	 * @return {@code true} if done, otherwise {@code false}
	 */
	@JsonIgnore
	public boolean isDone() {
		return (endState != null) && endState.isDone();
	}

	/**
	 * Indicates if this future is an terminate, includes both cancel and
	 * abort.
	 * 
	 * @return {@code true} if terminate, otherwise {@code false}
	 */
	@JsonIgnore
	public boolean isTerminate() {
		return (endState != null) && endState.isTerminate();
	}

	/**
	 * Indicates if this future has been interrupted.
	 *
	 * @return {@code true} if interrupted, otherwise {@code false}
	 */
	@JsonIgnore
	public boolean isInterrupted() {

		// True as soon as any state is pending, whether or not a thread was actually interrupted.
		// interruptIfPending relies on this.
		return (preState != null);
	}

	/**
	 * Sets if the work can be interrupted in set state method.
	 * 
	 * @param interruptable
	 *           {@code true} if interruptable, otherwise {@code false}
	 * @throws InterruptedException
	 *           if enabling from the work thread while a state is pending
	 * @see #interruptIfPending()
	 */
	public void setInterruptable(boolean interruptable) throws InterruptedException {
		// if interruptable desired
		if (interruptable) {
			// remember for future interrupts
			this.interruptable = true;
			// interrupt now if termination queued
			interruptIfPending();
		} else {
			// remember for future interrupts
			this.interruptable = false;
		}
	}

	/**
	 * Indicates if the work is marked as interruptable.
	 * 
	 * @return {@code true} if interruptable, otherwise {@code false}
	 */
	@JsonIgnore
	public boolean isInterruptable() {
		// setInterruptable(true) also calls interruptIfPending while a state is pending. On the
		// work thread it then throws InterruptedException at once; from another thread it
		// interrupts the work thread.
		return interruptable;
	}

	/**
	 * Interrupts work thread, but only if termination is queued.
	 * 
	 * @throws InterruptedException
	 *           if called from the work thread while termination is queued
	 */
	public void interruptIfPending() throws InterruptedException {
		// require pending state and thread pointer
		if (isInterrupted() && (thread != null)) {
			// add event
			add(new FutureTraceEvent("interruptIfPending"));
			// compare to current thread
			if (Thread.currentThread() == thread) {
				// throw new work interrupted exception
				throw new InterruptedException();
			} else {
				// interrupt thread
				thread.interrupt();
			}
		}
	}

	/**
	 * Appends callback.
	 * 
	 * @param name
	 *           the name
	 * @param event
	 *           the event
	 * @param callback
	 *           the callback
	 * @return this future
	 */
	public FutureWork append(String name, FutureEvent event, FutureRunnable callback) {
		// Callbacks must be added before the end state is reached, since reachedEndState nulls the
		// list. START callbacks take effect only if added before run() starts.
		callbacks.append(name, event, callback);
		return this;
	}

	/**
	 * Prepends callback.
	 * 
	 * @param name
	 *           the name
	 * @param event
	 *           the event
	 * @param callback
	 *           the callback
	 * @return this future
	 */
	public FutureWork prepend(String name, FutureEvent event, FutureRunnable callback) {
		// A prepended callback runs before every earlier one registered for the same event.
		callbacks.prepend(name, event, callback);
		return this;
	}

	/**
	 * Removes callback by name.
	 * 
	 * @param name
	 *           the callback name
	 * @return this future
	 */
	public FutureWork remove(String name) {
		// Removes every callback registered under this name, whatever its event.
		callbacks.remove(name);
		return this;
	}

	/**
	 * Sets arbitrary data.
	 * 
	 * @param data
	 *           the data
	 * @return this future
	 */
	public FutureWork setData(Object data) {
		this.data = data;
		return this;
	}

	/**
	 * Returns arbitrary data.
	 * 
	 * @return the data
	 */
	@JsonIgnore
	public Object getData() {
		return data;
	}

	/**
	 * Sets the future tracker.
	 * 
	 * @param tracker
	 *           the tracker
	 */
	@Override
	public void _setTracker(String tracker) {
		this.tracker = tracker;
	}

	// Returns the value stored by _setTracker; it is included in the JSON view.
	@Override
	@JsonView(View.class)
	public String getTracker() {
		return tracker;
	}

	/**
	 * Returns client data.
	 * 
	 * @return the client data.
	 */
	@JsonView(View.class)
	public JsonViewWrapper getClientData() {
		return clientData;
	}

	/**
	 * Sets client data.
	 * 
	 * @param data
	 *           the data
	 * @param view
	 *           the json view
	 */
	public void setClientData(Object data, Class<?> view) {
		// Stores the data and its view in the existing wrapper rather than replacing the wrapper.
		clientData.setData(data, view);
	}

	/**
	 * Sets a timeout to abort work if the specified duration passes
	 * without a completed state. Uses {@link #setTimeout(long, String)}
	 * with reason {@link #REASON_errTimedOut} and cancels a previous
	 * timeout.
	 * 
	 * @param delayMs
	 *           the timeout
	 * @return this work
	 */
	public FutureWork setTimeout(long delayMs) {
		return setTimeout(delayMs, REASON_errTimedOut);
	}

	/**
	 * Sets a timeout to abort work if the specified duration passes
	 * without a completed state. Setting a timeout will cancel a previous
	 * timeout.
	 * 
	 * @param delayMs
	 *           the timeout
	 * @param reason
	 *           the failure reason
	 * @return this work
	 */
	public FutureWork setTimeout(long delayMs, String reason) {
		return setTimeout(delayMs, work -> {
			// The abort runs on the timer's thread. It is ignored if a state already exists; if
			// the work is interruptable and running, it also interrupts the work thread.
			abort(reason);
		});
	}

	/**
	 * Sets a timeout that runs the specified code if the duration passes.
	 * Setting a timeout will cancel a previous timeout. If the code throws
	 * an exception, it is logged.
	 * 
	 * @param delayMs
	 *           the timeout
	 * @param runner
	 *           the code to run
	 * @return this work
	 */
	public FutureWork setTimeout(long delayMs, FutureRunnable runner) {

		// add event
		add(new FutureTraceTimeEvent("setTimeout", delayMs));

		// cancel any active timeout
		cancelTimeout();

		// set new timeout
		timeout = new Timeout(delayMs, runner);

		// if already started
		if (runStarted) {
			// start timeout
			timeout.start();
		}

		// A timeout set before run() is held until run() starts it. One set afterwards starts
		// immediately, so its delay counts from this call.
		return this;
	}

	/**
	 * Cancels any active timeout.
	 */
	public void cancelTimeout() {
		if (timeout != null) {
			timeout.cancel();
			// Clearing the field stops a later setTimeout or state change from cancelling the same
			// timer again.
			timeout = null;
		}

	}

	/**
	 * @param ms
	 *           the amount of time in milliseconds to allow aborted work
	 *           to continue before abandoning it. A negative amount means
	 *           the work will never be abandoned.
	 * @return this work
	 */
	public FutureWork setAbortAbandonedTimeoutMs(int ms) {
		// add event
		add(new FutureTraceTimeEvent("setAbortTime", ms));
		// set time
		abortAbandonedTimeoutMs = ms;
		// A negative value means the work is never abandoned. This class stores the value for
		// callers of the getter and does not act on it itself.
		return this;
	}

	/**
	 * Disables abort abandoned for this work.
	 * 
	 * @return this instance
	 */
	public FutureWork disableAbortAbandoned() {
		// -1 is the negative value that means the work is never abandoned.
		setAbortAbandonedTimeoutMs(-1);
		return this;
	}

	/**
	 * @param estimatedTimeMs
	 *           the estimated time in milliseconds to set as remaining
	 * @return this work
	 */
	public FutureWork setEstimatedTimeMs(long estimatedTimeMs) {
		// add event
		add(new FutureTraceTimeEvent("setEstimatedTime", estimatedTimeMs));

		// The value is the total time counted from run start, not the time remaining;
		// setRemainingTimeMs converts a remaining time into this form.
		this.estimatedTimeMs = estimatedTimeMs;
		return this;
	}

	/**
	 * Sets the future's estimated time to {@code remaining + elapsed}.
	 * 
	 * @param remainingTimeMs
	 *           the remaining time in milliseconds
	 * @return this instance
	 */
	public FutureWork setRemainingTimeMs(long remainingTimeMs) {
		// remaining can't be negative
		long time = Math.max(remainingTimeMs, 0);
		// if started
		if (startTimeMono > 0) {
			// compute elapsed then add to remaining
			time += KosUtil.currentMonoMs() - startTimeMono;
		}

		// set time
		setEstimatedTimeMs(time);

		// Example: run started 2000 ms ago and 3000 ms remain, so the estimate becomes 5000.
		// Before run starts the elapsed part is zero, and the estimate equals the remaining time.
		return this;
	}

	/**
	 * Gets the future's remaining time. The result will be zero if the
	 * elapsed time is equal to or greater than the estimated time.
	 * 
	 * @return the remaining time in milliseconds
	 */
	@JsonView(View.class)
	public long getRemainingTimeMs() {
		if (startTimeMono == 0) {
			// Before run starts, the whole estimate counts as remaining.
			return getEstimatedTimeMs();
		}

		// compute remaining
		long remaining = getEstimatedTimeMs() - (KosUtil.currentMonoMs() - startTimeMono);
		// remaining can't go negative
		return remaining > 0 ? remaining : 0;
	}

	/**
	 * Gets the mono time this future will be complete if the estimated
	 * remaining time is accurate.
	 * 
	 * @return the mono time in milliseconds
	 * @see KosUtil#currentMonoMs()
	 */
	@JsonIgnore
	public long getEstimatedEndTimeMono() {
		if (startTimeMono == 0) {
			return getEstimatedTimeMs() + KosUtil.currentMonoMs();
		}
		// Before start, the end is projected from the current time, so it keeps moving forward
		// until run begins. After start, it is fixed at start time plus estimate.
		return getEstimatedTimeMs() + startTimeMono;
	}

	/**
	 * Gets the future progress from the explicit progress if set, or by
	 * computing the progress from the estimated work time and remaining
	 * time as a percentage between 0 and 100.
	 * 
	 * @return the progress percentage
	 */
	@JsonView(View.class)
	public int getProgress() {
		if (progress != null) {
			return progress;
		}
		long estTimeMs = getEstimatedTimeMs();
		if (estTimeMs <= 0) {
			// A zero estimate would divide by zero, so progress is reported as 0 instead.
			return 0;
		}
		// Example: an estimate of 10000 ms with 7500 ms remaining gives (2500 * 100) / 10000 = 25.
		// When remaining is 0 the result is 100, which reachedEndState brings about by setting
		// remaining time to zero.
		return (int) (((estTimeMs - getRemainingTimeMs()) * 100) / estTimeMs);
	}

	/**
	 * Sets the explicit progress as a percentage between 0 and 100.
	 * 
	 * @param progress
	 *           the progress percentage
	 */
	public void setProgress(int progress) {
		// Clamped to 0..100, so 150 becomes 100 and -5 becomes 0. Once set, the explicit value
		// replaces the computed one.
		this.progress = Math.max(0, Math.min(100, progress));
	}

	/**
	 * Sets optional future note. Setting to {@code null} removes
	 * setting.
	 * 
	 * @param note
	 *           the future note
	 */
	public void setNote(String note) {
		// add label event
		add(new FutureTraceLabelEvent("setNote", note));
		this.note = note;
	}

	/**
	 * Use for assertions.
	 */
	protected void ensureRunHasNotStarted() {
		if (runStarted) {
			// Lets subclasses assert that configuration happens before execution.
			throw new IllegalStateException("Run has already started");
		}
	}

	/**
	 * @param durationMs
	 *           the sleep duration in milliseconds
	 */
	public void sleep(int durationMs) {
		// Unlike interruptableSleep, this leaves the interruptable flag unchanged.
		KosUtil.sleep(durationMs);
	}

	/**
	 * Sleeps with the work temporarily marked as interruptable.
	 * 
	 * @param durationMs
	 *           the sleep duration in milliseconds
	 */
	@SneakyThrows
	public void interruptableSleep(int durationMs) {

		boolean preSleepInterruptable = interruptable;
		if (!preSleepInterruptable) {
			// setInterruptable(true) throws InterruptedException when a state is already pending
			// on this thread. SneakyThrows lets it escape without a throws clause, and the sleep
			// never starts.
			setInterruptable(true);
		}
		try {
			KosUtil.sleep(durationMs);
		} finally {
			// The earlier setting is restored even if the sleep throws. Work that was already
			// interruptable is left as it was.
			if (!preSleepInterruptable) {
				setInterruptable(false);
			}
		}
	}

	/**
	 * Sets future in extended mode and automatically succeeds after the
	 * specified duration.
	 * 
	 * @param delayMs
	 *           the duration in milliseconds
	 */
	public void successAfterDelay(int delayMs) {
		// keep the future from succeeding when the runnable returns
		extend();
		// schedule success after delay
		KosUtil.scheduleCallback(() -> {
			// Success goes through setState, so it is ignored if another state came first. If the
			// runnable is still running when the delay ends, the success is only queued.
			success();
		}, delayMs);
	}

	/**
	 * Gets the root ancestor future.
	 * 
	 * @return ths root ancestor
	 */
	@JsonIgnore
	public FutureWork getRootFuture() {

		// Walks up the parent chain recursively; a future with no parent is its own root.
		return parent == null ? this : parent.getRootFuture();

	}

	/**
	 * Waits until finished up to the specified period
	 * 
	 * @param timeoutMillis
	 *           the maximum time to wait in milliseconds
	 * @return {@code true} indicating the work is finished, {@code false}
	 *         indicating the time expired
	 */
	public boolean waitUntilFinished(long timeoutMillis) {
		// Waits only once, so a wakeup before finish returns false, and an interrupt is ignored. A
		// timeout of 0 waits without limit, as Object.wait does.
		synchronized (lock) {
			// check status
			if (!finished) {
				// not finished
				try {
					// wait up to period
					lock.wait(timeoutMillis);
				} catch (InterruptedException e) {
					// ignore
				}
			}
		}
		// finished is set under the same lock before notifyAll, so true means the end-state
		// callbacks have already run.
		return finished;
	}

	/**
	 * Sets runnable to execute after work is done for any reason.
	 * 
	 * @param runnable
	 *           the runnable to execute. If the work is not yet finished and
	 *           the runnable throws an exception, it will be logged.
	 */
	public void whenFinished(Runnable runnable) {
		boolean queued = false;
		// Checked under the lock that reachedEndState uses to set finished. Each runnable is
		// therefore either queued and run by reachedEndState, or run here on the caller's thread,
		// never both.
		synchronized (lock) {
			// if work not finished
			if (!finished) {
				// lazy create list
				if (onFinished == null) {
					onFinished = new LinkedList<>();
				}
				onFinished.add(runnable);
				queued = true;
			}
		}
		// if not queued
		if (!queued) {
			// run immediately
			runnable.run();
		}
	}

	/**
	 * Adds the specified trace event.
	 * 
	 * @param event
	 *           the event
	 */
	public void add(FutureTraceEvent event) {
		// set index
		event.setIdx(nextTraceIndex.getAndIncrement());
		// add event
		trace.getEvents().add(event);
	}

	/**
	 * Gets the client attribute map.
	 */
	@Override
	public Map<String, JsonViewWrapper> _getClientAttributeMap() {
		return clientAttrMap;
	}

	// Attribute methods lock this instance rather than the state lock, so they do not contend with
	// state changes. The map is created on the first put, and reads before then return null.
	@Override
	public void setAttribute(Object key, Object data) {
		// NOTE: synchronize on instance to avoid creating extra attr map
		synchronized (this) {
			// if no map
			if (attrMap == null) {
				// create map
				attrMap = new HashMap<>();
			}
			// put data
			attrMap.put(key, data);
		}
	}

	@Override
	public Object getAttribute(Object key) {
		// NOTE: synchronize on instance to avoid creating extra attr map
		synchronized (this) {
			return attrMap != null ? attrMap.get(key) : null;
		}
	}

	@Override
	public Object removeAttribute(Object key) {
		// NOTE: synchronize on instance to avoid creating extra attr map
		synchronized (this) {
			return attrMap != null ? attrMap.remove(key) : null;
		}
	}

	// One timeout: its delay and callback are fixed at creation, and its timer exists between
	// start and cancel.
	private class Timeout {
		long delay;
		FutureRunnable callback;
		ScheduledFuture<?> timer;

		/**
		 * Creates new time out.
		 * 
		 * @param delay
		 *           the delay in milliseconds
		 * @param callback
		 *           the callback to call if the delay expires
		 */
		Timeout(long delay, FutureRunnable callback) {
			this.delay = delay;
			this.callback = callback;
		}

		/**
		 * Starts timer.
		 */
		void start() {
			// add event
			add(new FutureTraceTimeEvent("startTimeout", delay));

			// schedule with global executor
			timer = KosUtil.scheduleCallback(() -> {
				// The timeout event is traced before the callback runs. Any exception the callback
				// throws is logged instead of being passed to the scheduler.
				try {
					add(new FutureTraceEvent("timeout"));
					// execute callback
					callback.run(FutureWork.this);
				} catch (Exception ex) {
					log.error("Timeout threw exception for work: {}", FutureWork.this, ex);
				}
			}, delay);
		}

		/**
		 * Cancels the timer without interrupting a running callback.
		 */
		void cancel() {
			if (timer != null) {
				// Passing false lets a callback that is already running finish. Cancelling a
				// Timeout that was never started does nothing, because timer is null.
				timer.cancel(false);
				timer = null;
				add(new FutureTraceEvent("cancelTimeout"));
			}

		}
	}
}
