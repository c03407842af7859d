/*
 * Turns overlay actions from the folio model into Runnables that carry them out. The factory
 * dispatches on the action's runtime type: a group becomes a sequence or its single child, a sleep
 * becomes a timed wait, and an open-link action routes its URI on the UI thread. Any other overlay
 * action runs on a resolved target overlay. Simple tasks inside a sequence get a blocking
 * delegate, so each one waits for its target to signal done or cancel before the next runs. A
 * cancel or an interrupt surfaces as CancellationException, which ends the sequence; simple tasks
 * created at top level return at once.
 */
package com.calviza.filliboyakatalog.content.overlays.binding;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;

import com.calviza.filliboyakatalog.MainApplication;
import com.calviza.filliboyakatalog.R;
import com.calviza.filliboyakatalog.analytics.TrackerService;
import com.calviza.filliboyakatalog.analytics.UrlDestination;
import com.calviza.filliboyakatalog.content.overlays.IOverlayView;
import com.calviza.filliboyakatalog.debug.log.DpsLog;
import com.calviza.filliboyakatalog.debug.log.DpsLogCategory;
import com.calviza.filliboyakatalog.foliomodel.BaseOverlayAction;
import com.calviza.filliboyakatalog.foliomodel.OnEventOverlayBinding;
import com.calviza.filliboyakatalog.foliomodel.OpenLinkAction;
import com.calviza.filliboyakatalog.foliomodel.OverlayAction;
import com.calviza.filliboyakatalog.foliomodel.OverlayActionGroup;
import com.calviza.filliboyakatalog.foliomodel.SleepOverlayAction;
import com.calviza.filliboyakatalog.foliomodel.parser.OverlayType;
import com.calviza.filliboyakatalog.folioview.controller.NavigationController;
import com.calviza.filliboyakatalog.utils.ExternalIntentHandler;
import com.calviza.filliboyakatalog.utils.UriUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;

public class OverlayActionTasks {
	public static class OpenLinkActionTask implements Runnable {
		/**
		 * Injection runs in the constructor, so the three service fields are set before run is
		 * ever called.
		 */
		OpenLinkActionTask(OpenLinkAction action, String overlayId) {
			_uri = action.uri;
			_requestConfirmation = action.requestConfirmation;
			_overlayId = overlayId;
			MainApplication.getApplication().getApplicationGraph().inject(this);
		}

		@Override
		public void run() {
			// The activity is read at run time, and the work is posted with runOnUiThread because
			// it shows dialogs and navigates.
			Activity activity = MainApplication.getCurrentActivity();

			if (activity == null) {
				DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot open link because the currentActivity is null");
				return;
			}

			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					String scheme = _uri.getScheme();

					// A URI with no scheme, such as a relative path, is only logged: nothing is
					// tracked or opened.
					if (scheme == null) {
						DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Unsupported link: %s", _uri);
					} else if (scheme.equalsIgnoreCase("navto") == true) {
						_trackerService.trackFolioOverlayStartedAtCurrentPosition(_overlayId, OverlayType.HYPERLINK);
						_navigationController.handleNavToUri(_uri);
					} else if (scheme.equalsIgnoreCase("goto") == true) {
						_trackerService.trackFolioOverlayStartedAtCurrentPosition(_overlayId, OverlayType.HYPERLINK);
						_navigationController.handleGoToUri(_uri);
					} else {
						// Every other scheme counts as an overlay start, and only HTTP URIs also
						// record a click to the in-device browser.
						_trackerService.trackFolioOverlayStartedAtCurrentPosition(_overlayId, OverlayType.HYPERLINK);

						if (UriUtils.isHttpUri(_uri) == true) {
							_trackerService.trackURLClicks(_uri.toString(), UrlDestination.IN_DEVICE_BROWSER, _overlayId, OverlayType.HYPERLINK);
						}

						if (_requestConfirmation == true) {
							// The activity is looked up again because the posted runnable may run
							// after the current activity has changed.
							Activity currentActivity = MainApplication.getCurrentActivity();

							if (currentActivity != null) {
								AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
								builder.setTitle(R.string.openExternalLinkDialogTitle);
								builder.setMessage(R.string.openExternalLinkDialogBody);

								builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										_externalIntentHandler.handleUri(_uri);
									}
								});

								// The "no" button has no listener, so it only dismisses the dialog
								// and the link is not opened.
								builder.setNegativeButton(R.string.no, null);

								// Create and show the AlertDialog
								AlertDialog dialog = builder.create();
								dialog.show();
							} else {
								DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot show external link dialog because the currentActivity is null");
							}
						} else {
							_externalIntentHandler.handleUri(_uri);
						}
					}
				}

			});
		}

		/**
		 * These fields are package-visible so the inject adapter can assign them directly.
		 */
		@Inject NavigationController _navigationController;
		@Inject TrackerService _trackerService;
		@Inject ExternalIntentHandler _externalIntentHandler;

		private final Uri _uri;
		private final boolean _requestConfirmation;
		private final String _overlayId;
	}

	public static Runnable createTaskForAction(BaseOverlayAction action, IOverlayView view, String overlayId, OnEventOverlayBinding.Type event,
								OverlayBindingActionService service) {
		// Top-level tasks pass forGroup false, so a simple action does not wait for its target to
		// finish.
		return internalCreateTaskForAction(action, view, overlayId, event, service, false);
	}

	private static Runnable internalCreateTaskForAction(BaseOverlayAction action, IOverlayView view, String overlayId,
			OnEventOverlayBinding.Type event, OverlayBindingActionService service, boolean forGroup) {
		Runnable result = null;

		// The type checks run in this order and the first match wins.
		if (action instanceof OverlayActionGroup) {
			OverlayActionGroup group = (OverlayActionGroup) action;

			if (group.type == OverlayActionGroup.Type.PARALLEL) {

				// Only a parallel group with exactly one action is handled: it is unwrapped to
				// that child with forGroup unchanged. Any other size returns null.
				if (group.actions != null && group.actions.size() == 1) {
					result = internalCreateTaskForAction(group.actions.get(0), view, overlayId, event, service, forGroup);
				} else {
					DpsLog.w(DpsLogCategory.OVERLAYS, "Parallel action groups not yet supported");
				}

			} else if (group.type == OverlayActionGroup.Type.SEQUENCE) {
				result = new SequenceActionTask(group, view, overlayId, event, service);
			}
		} else if (action instanceof SleepOverlayAction) {
			SleepOverlayAction sleepAction = (SleepOverlayAction) action;
			// A loop count of zero or less counts as one. For example, 500 ms with loopCount 3
			// gives 1500 ms, and with loopCount 0 it gives 500 ms.
			int loopCount = sleepAction.loopCount > 0 ? sleepAction.loopCount : 1;
			result = new SleepActionTask(sleepAction.timeInMs * loopCount);
		} else if (action instanceof OpenLinkAction) {
			result = new OpenLinkActionTask((OpenLinkAction) action, overlayId);
		} else if (action instanceof OverlayAction) {
			result = new SimpleActionTask((OverlayAction) action, view, event, service, forGroup);
		}

		// Unsupported or null actions produce a null task, which callers receive.
		if (result == null) {
			DpsLog.d(DpsLogCategory.OVERLAYS, "Asked to create unsupported action %s", action != null ? action.getClass().getName() : "null");
		}

		return result;
	}

	private static class SequenceActionTask implements Runnable {
		SequenceActionTask(OverlayActionGroup group, IOverlayView view, String overlayId,
				OnEventOverlayBinding.Type event, OverlayBindingActionService service) {
			_group = group;

			for (BaseOverlayAction action : _group.actions) {
				// Children are built with forGroup true so simple children block in order;
				// children that yield null are dropped.
				Runnable task = internalCreateTaskForAction(action, view, overlayId, event, service, true);

				if (task != null) {
					_tasks.add(task);
				}
			}
		}

		@Override
		public void run() {
			if (_tasks.isEmpty() == false) {
				// A CancellationException from any child ends every remaining iteration, and
				// completion is still logged.
				try {
					// A negative loop count repeats until a child cancels. Zero runs nothing, and
					// 2 runs the whole list twice.
					if (_group.loopCount < 0) {
						while (true) {
							runActions();
						}
					} else {
						int count = _group.loopCount;
						while (count > 0) {
							runActions();
							--count;
						}
					}
				} catch (CancellationException e) {
					// ignore
				}
			}

			DpsLog.d(DpsLogCategory.OVERLAYS, "Finished with sequence action %s", _group.toString());
		}

		private void runActions() throws CancellationException {
			for (Runnable task : _tasks) {
				task.run();
			}
		}

		private final OverlayActionGroup _group;
		private final List<Runnable> _tasks = new ArrayList<Runnable>();
	}

	private static class SleepActionTask implements Runnable {

		SleepActionTask(int timeInMs) {
			_timeInMs = timeInMs;
		}

		@Override
		public void run() {
			try {
				Thread.sleep(_timeInMs);
			} catch (InterruptedException e) {
				// Turning the interrupt into CancellationException lets an enclosing sequence
				// stop.
				throw new CancellationException();
			}
		}

		private int _timeInMs;

	}

	/**
	 * A one-shot latch is released by either done or cancel. Cancel sets the flag before counting
	 * down, so a waiter that wakes sees the cancellation.
	 */
	private static final class BlockingDelegate implements ActionTaskDelegate {

		BlockingDelegate() {
			_canceled = false;
			_flag = new CountDownLatch(1);
		}

		@Override
		public void done() {
			_flag.countDown();
		}

		@Override
		public void cancel() {
			synchronized (this) {
				_canceled = true;
				_flag.countDown();
			}
		}

		@Override
		public synchronized boolean isCanceled() {
			return _canceled;
		}

		@Override
		public void await() {
			try {
				_flag.await();
			} catch (InterruptedException e) {
				// An interrupt while waiting is reported as a cancellation, the same as cancel().
				throw new CancellationException();
			}
		}

		private volatile boolean _canceled;
		private final CountDownLatch _flag;
	}

	/**
	 * Extends the target's delegate with await and isCanceled, so the calling task can wait for
	 * the action and check its outcome.
	 */
	private static interface ActionTaskDelegate extends IOverlayActionTarget.ExecutionDelegate {
		boolean isCanceled();

		void await();
	}

	/**
	 * Every method is a no-op: await returns at once and isCanceled is always false, so the task
	 * does not wait for its action.
	 */
	private static final class NonBlockingDelegate implements ActionTaskDelegate {

		@Override
		public void done() {
			// ignore
		}

		@Override
		public void cancel() {
			// ignore
		}

		@Override
		public void await() {
			// ignore
		}

		@Override
		public boolean isCanceled() {
			return false;
		}
	}

	private static class SimpleActionTask implements Runnable {
		SimpleActionTask(OverlayAction action, IOverlayView view, OnEventOverlayBinding.Type event, OverlayBindingActionService service, boolean forGroup) {
			_bindingService = service;
			_action = action;
			_sender = view;
			_forGroup = forGroup;
			_event = event;
		}

		@Override
		public void run() {
			IOverlayActionTarget target = resolveTarget();

			// If no target resolves, the action is skipped silently.
			if (target != null) {
				invokeActionOnTarget(target);
			}
		}

		private IOverlayActionTarget resolveTarget() {
			// When the sender has an article and the action names a target, that overlay is looked
			// up by id, and it is used only if it implements IOverlayActionTarget. Otherwise the
			// sender itself is used if it implements that interface.
			if (_sender.getArticle() != null && _action.target != null) {
				View overlay = _bindingService.getOverlayById(_sender.getArticle(), _action.target);

				if (overlay instanceof IOverlayActionTarget) {
					return (IOverlayActionTarget) overlay;
				}
			} else if (_sender instanceof IOverlayActionTarget) {
				return (IOverlayActionTarget) _sender;
			}

			return null;
		}

		private void invokeActionOnTarget(IOverlayActionTarget target) {
			ActionTaskDelegate delegate = _forGroup ? new BlockingDelegate() : new NonBlockingDelegate();

			target.executeAction(_action, delegate, _event);
			// With a blocking delegate this waits until the target calls done or cancel. A
			// cancellation is rethrown so the sequence stops.
			delegate.await();

			if (delegate.isCanceled()) {
				throw new CancellationException();
			}
		}

		private final OverlayBindingActionService _bindingService;
		private final IOverlayView _sender;
		private final OverlayAction _action;
		private final boolean _forGroup;
		private final OnEventOverlayBinding.Type _event;

	}
}
