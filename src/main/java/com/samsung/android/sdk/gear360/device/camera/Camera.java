/*
 * Controls a connected 360 camera from the phone by sending commands built by a CommandFactory
 * through a ConnectionManager and relaying device events to registered app listeners. Setting
 * reads and writes pass straight to a Setting instance. Preview, streaming and recording ask the
 * StateManager's b for a StateController, then complete or cancel it from the command callback; a
 * refused change surfaces as IllegalStateException and is reported as STATE_IMPROPER. Preview and
 * streaming first bring the device into the RVF operation state, then hand an AllInformation reply
 * to a FrameStitch. Photo and recording check remaining storage and pick a command from the
 * shooting state. When a timer is set, they run a one-second countdown on an Android Handler
 * before sending that command.
 */
package com.samsung.android.sdk.gear360.device.camera;

import android.os.Handler;
import android.view.Surface;

import com.samsung.android.sdk.gear360.ResponseListener;
import com.samsung.android.sdk.gear360.ResponseListener.ErrorCode;
import com.samsung.android.sdk.gear360.core.command.CommandFactory;
import com.samsung.android.sdk.gear360.core.command.CommandId;
import com.samsung.android.sdk.gear360.core.command.CommandListener;
import com.samsung.android.sdk.gear360.core.connection.ConnectionManager;
import com.samsung.android.sdk.gear360.core.connection.event.DeviceEventListener;
import com.samsung.android.sdk.gear360.core.data.RecordingOperation;
import com.samsung.android.sdk.gear360.core.data.RecordingResult;
import com.samsung.android.sdk.gear360.core.data.RemainingStorageInformation;
import com.samsung.android.sdk.gear360.core.data.TakePhotoResult;
import com.samsung.android.sdk.gear360.core.state.CameraSettingState;
import com.samsung.android.sdk.gear360.core.state.LensModeSettingState;
import com.samsung.android.sdk.gear360.core.state.OperationState;
import com.samsung.android.sdk.gear360.core.state.PreviewState;
import com.samsung.android.sdk.gear360.core.state.RecordingState;
import com.samsung.android.sdk.gear360.core.state.ShootingState;
import com.samsung.android.sdk.gear360.core.state.StateController;
import com.samsung.android.sdk.gear360.core.state.StateManager;
import com.samsung.android.sdk.gear360.core.state.TakePhotoState;
import com.samsung.android.sdk.gear360.core.stitching.common.FrameStitch;
import com.samsung.android.sdk.gear360.device.SupportedListProvider;
import com.samsung.android.sdk.gear360.device.data.DeviceButtonType;
import com.samsung.android.sdk.gear360.device.data.ExposureValueRange;
import com.samsung.android.sdk.gear360.device.data.IsoSensitivity;
import com.samsung.android.sdk.gear360.device.data.LensCount;
import com.samsung.android.sdk.gear360.device.data.LensMode;
import com.samsung.android.sdk.gear360.device.data.Location;
import com.samsung.android.sdk.gear360.device.data.MainLens;
import com.samsung.android.sdk.gear360.device.data.PhotoResolution;
import com.samsung.android.sdk.gear360.device.data.RecordingResolution;
import com.samsung.android.sdk.gear360.device.data.Sharpness;
import com.samsung.android.sdk.gear360.device.data.ShootingMode;
import com.samsung.android.sdk.gear360.device.data.TimeLapseInterval;
import com.samsung.android.sdk.gear360.device.data.Timer;
import com.samsung.android.sdk.gear360.device.data.VideoLoopingRecordingTime;
import com.samsung.android.sdk.gear360.device.data.WhiteBalance;
import com.samsung.android.sdk.gear360.util.Debug;

import java.util.ArrayList;
import java.util.List;

/**
 * Apart from the Setting forwards, each public method here checks its listener or receiver for
 * null before calling it. Passing null is allowed and simply drops the result.
 */
public class Camera {
	final String TAG = Camera.class.getSimpleName();

	/**
	 * Shared by every command path: each request goes out through its sendMessage, and device
	 * events come back through handlers registered on it.
	 */
	final ConnectionManager mConnectionManager;
	final CommandFactory mCommandFactory;
	/**
	 * Only initializeState checks this for null. The preview, streaming, photo and recording paths
	 * call it directly, so those need a non-null manager.
	 */
	final StateManager mStateManager;

	/**
	 * Built in the constructor from the same collaborators and never reassigned. Every exposure,
	 * white balance, HDR, resolution and similar setting call below is forwarded to it.
	 */
	private Setting mSetting;
	/**
	 * Seconds between countdown ticks. processTimerTask multiplies it by 1000 to get the
	 * postDelayed delay, so 1 gives 1000 ms.
	 */
	private static final int INTERVAL_OF_TIMER_COUNT = 1; // 1s
	/**
	 * Cached timer setting; null means unknown, and the photo and recording paths then fetch it
	 * with getTimer first. It is updated by getTimer, setTimer and the internal timer listener,
	 * and cleared by onSettingReset.
	 */
	Timer mCurrentTimer;
	/**
	 * The countdown Runnable currently posted on mTimerHandler. A non-null value is how the cancel
	 * methods decide that a countdown can still be stopped. It is set to null when the count
	 * reaches zero.
	 */
	private Runnable mCurrentTimerTask;
	/**
	 * Read at the start of each countdown tick. The cancel methods set it, and it is cleared only
	 * after a new START_TIMER request succeeds.
	 */
	boolean mIsTimerTaskCanceled = false;
	/**
	 * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
	 * constructs this Camera. That thread must have a Looper, and countdown ticks run on it.
	 */
	private Handler mTimerHandler = new Handler();

	/**
	 * Controllers for the most recent preview and recording state change. Callbacks read these
	 * fields when they fire, so a newer request replaces the controller that an older pending
	 * callback will complete or cancel.
	 */
	StateController mPreviewStateController;
	StateController mRecordingStateController;

	/**
	 * Receives the AllInformation reply together with the Surface or receiver when preview or
	 * streaming starts. stopPreview and stopStreaming stop it.
	 */
	FrameStitch mFrameStitch;

	/**
	 * App listener lists, one per event kind. The add methods skip duplicates, and each device
	 * handler walks its list and skips null entries.
	 */
	List<ShootingModeEventListener> mShootingModeEventListenerList;
	private List<LensModeEventListener> mLensModeEventListenerList;
	private List<TimerEventListener> mTimerEventListenerList;
	private List<ModeSettingEventListener> mModeSettingEventListenerList;
	private List<DeviceButtonPressEventListener> mDeviceButtonPressEventListenersList;
	private List<LensErrorEventListener> mLensErrorEventListenerList;

	/**
	 * Device-side handlers, created lazily by the register methods and set back to null by the
	 * unregister methods. A non-null value means the handler has been registered with
	 * mConnectionManager.
	 */
	private DeviceEventListener mLensModeEventHandler;
	private DeviceEventListener mTimerEventHandler;
	private DeviceEventListener mModeSettingEventHandler;
	private DeviceEventListener mDeviceButtonPressEventHandler;
	private DeviceEventListener mLensErrorEventHandler;
	/**
	 * A DEVICE_ERROR event reaches the lens error listeners only when its payload equals this
	 * exact string. Other error payloads are ignored.
	 */
	private static final String LENS_ERROR = "LENS_OR_SENSOR_ERROR";

	/**
	 * The lists are created before initialize runs, because initialize adds a timer listener to
	 * mTimerEventListenerList and registers handlers that read these fields.
	 */
	public Camera(ConnectionManager connectionManager, CommandFactory commandFactory, SupportedListProvider provider, StateManager stateManager) {
		mConnectionManager = connectionManager;
		mCommandFactory = commandFactory;
		mStateManager = stateManager;
		mSetting = new Setting(connectionManager, commandFactory, provider, stateManager);
		mFrameStitch = new FrameStitch();

		mShootingModeEventListenerList = new ArrayList<>();
		mLensModeEventListenerList = new ArrayList<>();
		mTimerEventListenerList = new ArrayList<>();
		mModeSettingEventListenerList = new ArrayList<>();
		mDeviceButtonPressEventListenersList = new ArrayList<>();
		mLensErrorEventListenerList = new ArrayList<>();

		initialize();
	}

	/**
	 * Runs once from the constructor. It seeds the states, registers the shooting-mode handler,
	 * and adds a private timer listener that copies every TIMER_UPDATE value into mCurrentTimer.
	 * Nothing in this class unregisters the shooting-mode handler.
	 */
	private void initialize() {
		initializeState();

		registerShootingModeEventListener();

		addTimerEventListener(new TimerEventListener() {
			@Override
			public void onTimerChanged(Timer timer) {
				Debug.a(TAG, "onTimerChanged. timer = " + timer.getValue());
				mCurrentTimer = timer;
			}
		});
	}

	/**
	 * Passes CHANGING for shooting and IDLE for the preview, photo, recording, camera setting and
	 * lens mode states to mStateManager.a, then asks the device for its shooting mode.
	 */
	private void initializeState() {
		if (mStateManager != null) {
			mStateManager.a(ShootingState.CHANGING);
			mStateManager.a(PreviewState.IDLE);
			mStateManager.a(TakePhotoState.IDLE);
			mStateManager.a(RecordingState.IDLE);
			mStateManager.a(CameraSettingState.IDLE);
			mStateManager.a(LensModeSettingState.IDLE);
		}

		// On a non-null reply, the shooting state converted from the mode's value is passed to a.
		// A null mode or a failed request passes VIDEO instead, so the initial CHANGING value is
		// always followed by a concrete one.
		getShootingMode(new ResponseListener<ShootingMode>() {
			@Override
			public void onSucceed(ShootingMode shootingMode) {
				if (mStateManager != null && shootingMode != null) {
					mStateManager.a(ShootingState.convertFrom(shootingMode.getValue()));
				} else {
					Debug.d(TAG, "Fail to initialize ShootingState. ShootingMode = " + shootingMode);

					if (mStateManager != null) {
						mStateManager.a(ShootingState.VIDEO);
					}
				}
			}

			@Override
			public void onFailed(ErrorCode error, String errorDescription) {
				Debug.d(TAG, "Fail to initialize ShootingState");

				if (mStateManager != null) {
					mStateManager.a(ShootingState.VIDEO);
				}
			}
		});
	}

	/**
	 * Runs initializeState again and drops the cached timer, so the next photo or recording start
	 * fetches the timer from the device through getTimer.
	 */
	public void onSettingReset() {
		initializeState();

		mCurrentTimer = null;
	}

	/**
	 * Duplicates are ignored. Unlike the other add methods, this one registers no handler, because
	 * the shooting-mode handler already exists from initialize.
	 */
	public void addShootingModeEventListener(ShootingModeEventListener listener) {
		if (mShootingModeEventListenerList.contains(listener)) {
			return;
		}

		mShootingModeEventListenerList.add(listener);
	}

	/**
	 * Removing the last shooting-mode listener leaves the device handler registered, and it still
	 * passes each new shooting state to the state manager.
	 */
	public void removeShootingModeEventListener(ShootingModeEventListener listener) {
		if (mShootingModeEventListenerList.contains(listener)) {
			mShootingModeEventListenerList.remove(listener);
		}
	}

	/**
	 * The listener is added once, but registerLensModeEventListener is called on every add. That
	 * method does nothing when a handler already exists, so repeated adds still leave a single
	 * registered handler.
	 */
	public void addLensModeEventListener(LensModeEventListener listener) {
		if (!mLensModeEventListenerList.contains(listener)) {
			mLensModeEventListenerList.add(listener);
		}

		registerLensModeEventListener();
	}

	/**
	 * The device handler is unregistered whenever the list is empty after this call, even when the
	 * listener was never in it.
	 */
	public void removeLensModeEventListener(LensModeEventListener listener) {
		if (mLensModeEventListenerList.contains(listener)) {
			mLensModeEventListenerList.remove(listener);
		}

		if (mLensModeEventListenerList.isEmpty()) {
			unregisterLensModeEventListener();
		}
	}


	/**
	 * The handler is normally already registered by this point, because initialize adds the
	 * internal timer listener at construction.
	 */
	public void addTimerEventListener(TimerEventListener listener) {
		if (!mTimerEventListenerList.contains(listener)) {
			mTimerEventListenerList.add(listener);
		}

		registerTimerEventListener();
	}

	/**
	 * The internal listener from initialize cannot be removed here, so the list only empties, and
	 * the handler only unregisters, after removeAllEventListener.
	 */
	public void removeTimerEventListener(TimerEventListener listener) {
		if (mTimerEventListenerList.contains(listener)) {
			mTimerEventListenerList.remove(listener);
		}

		if (mTimerEventListenerList.isEmpty()) {
			unregisterTimerEventListener();
		}
	}

	/**
	 * Same lazy registration pattern; one handler covers all six mode-setting event ids.
	 */
	public void addModeSettingEventListener(ModeSettingEventListener listener) {
		if (!mModeSettingEventListenerList.contains(listener)) {
			mModeSettingEventListenerList.add(listener);
		}

		registerModeSettingEventListener();
	}

	public void removeModeSettingEventListener(ModeSettingEventListener listener) {
		if (mModeSettingEventListenerList.contains(listener)) {
			mModeSettingEventListenerList.remove(listener);
		}

		if (mModeSettingEventListenerList.isEmpty()) {
			unregisterModeSettingEventListener();
		}
	}

	/**
	 * Same pattern as the other add methods: duplicates skipped, handler created on first need.
	 */
	public void addDeviceButtonPressEventListener(DeviceButtonPressEventListener listener) {
		if (!mDeviceButtonPressEventListenersList.contains(listener)) {
			mDeviceButtonPressEventListenersList.add(listener);
		}

		registerDeviceButtonPressEventListener();
	}

	public void removeDeviceButtonPressEventListener(DeviceButtonPressEventListener listener) {
		if (mDeviceButtonPressEventListenersList.contains(listener)) {
			mDeviceButtonPressEventListenersList.remove(listener);
		}

		if (mDeviceButtonPressEventListenersList.isEmpty()) {
			unregisterDeviceButtonPressEventListener();
		}
	}

	/**
	 * The lens error handler is shared by all listeners and exists while the list is non-empty.
	 */
	public void addLensErrorEventListener(LensErrorEventListener listener) {
		if (!mLensErrorEventListenerList.contains(listener)) {
			mLensErrorEventListenerList.add(listener);
		}

		registerLensErrorEventListener();
	}

	public void removeLensErrorEventListener(LensErrorEventListener listener) {
		if (mLensErrorEventListenerList.contains(listener)) {
			mLensErrorEventListenerList.remove(listener);
		}

		if (mLensErrorEventListenerList.isEmpty()) {
			unregisterLensErrorEventListener();
		}
	}

	/**
	 * Empties all six lists, including the internal timer listener from initialize, so
	 * mCurrentTimer stops following TIMER_UPDATE events afterwards. Five handlers are
	 * unregistered; the shooting-mode handler stays registered and keeps passing states to the
	 * state manager. Clearing an empty list changes nothing, so the isEmpty checks do not affect
	 * the result.
	 */
	public void removeAllEventListener() {
		if (!mShootingModeEventListenerList.isEmpty()) {
			mShootingModeEventListenerList.clear();
		}

		if (!mLensModeEventListenerList.isEmpty()) {
			mLensModeEventListenerList.clear();
		}

		if (!mTimerEventListenerList.isEmpty()) {
			mTimerEventListenerList.clear();
		}

		if (!mModeSettingEventListenerList.isEmpty()) {
			mModeSettingEventListenerList.clear();
		}

		if (!mDeviceButtonPressEventListenersList.isEmpty()) {
			mDeviceButtonPressEventListenersList.clear();
		}

		if (!mLensErrorEventListenerList.isEmpty()) {
			mLensErrorEventListenerList.clear();
		}

		unregisterLensModeEventListener();
		unregisterTimerEventListener();
		unregisterModeSettingEventListener();
		unregisterDeviceButtonPressEventListener();
		unregisterLensErrorEventListener();
	}

	/**
	 * The handler is anonymous and no reference to it is kept, so it cannot be passed to
	 * unregisterEventListener later.
	 */
	private void registerShootingModeEventListener() {
		if (mConnectionManager != null) {
			mConnectionManager.registerEventListener(new DeviceEventListener() {
				@Override
				public int[] getInterestEventIdList() {
					return new int[] { CommandId.SHOOTING_MODE_UPDATE_CAMERA_PHONE.getValue() };
				}

				@Override
				public void onEventReceived(int eventId, Object... arg) {
					// Events without a payload are dropped. The first argument is cast to String,
					// so the payload must be a String.
					if (arg == null || arg.length == 0) {
						Debug.b(TAG, CommandId.SHOOTING_MODE_UPDATE_CAMERA_PHONE + " event data is invalid");
						return;
					}

					String data = (String) arg[0];
					Debug.a(TAG, CommandId.SHOOTING_MODE_UPDATE_CAMERA_PHONE + " event data : " + data);

					ShootingMode shootingMode = null;

					// An unknown mode string makes convertFrom throw IllegalArgumentException. The
					// event is then dropped before the state manager or any listener sees it.
					try {
						shootingMode = ShootingMode.convertFrom(data);
					} catch (IllegalArgumentException e) {
						Debug.b(TAG, CommandId.SHOOTING_MODE_UPDATE_CAMERA_PHONE + " onEventReceived : " + e.toString());
						return;
					}

					// The converted shooting state goes to mStateManager.a before any app listener
					// is notified.
					if (mStateManager != null) {
						mStateManager.a(ShootingState.convertFrom(shootingMode.getValue()));
					}

					if (mShootingModeEventListenerList != null) {
						for (ShootingModeEventListener listener : mShootingModeEventListenerList) {
							if (listener != null) {
								listener.onShootingModeSelected(shootingMode);
							}
						}
					}
				}
			});
		}
	}

	private void registerLensModeEventListener() {
		// Created only when missing, so a second add never registers a second lens mode handler
		// with the ConnectionManager.
		if (mConnectionManager != null && mLensModeEventHandler == null) {
			mLensModeEventHandler = new DeviceEventListener() {
				@Override
				public int[] getInterestEventIdList() {
					return new int[] { CommandId.LENS_MODE_UPDATE_CAMERA_PHONE.getValue() };
				}

				@Override
				public void onEventReceived(int eventId, Object... arg) {
					if (arg == null || arg.length == 0) {
						Debug.b(TAG, CommandId.LENS_MODE_UPDATE_CAMERA_PHONE + " event data is invalid");
						return;
					}

					String data = (String) arg[0];
					Debug.a(TAG, CommandId.LENS_MODE_UPDATE_CAMERA_PHONE + " event data : " + data);

					// An unparseable lens mode string ends the event here without notifying any
					// listener.
					LensMode lensMode = null;
					try {
						lensMode = LensMode.convertFrom(data);
					} catch (IllegalArgumentException e) {
						Debug.b(TAG, CommandId.LENS_MODE_UPDATE_CAMERA_PHONE + " onEventReceived : " + e.toString());
						return;
					}

					if (mLensModeEventListenerList != null) {
						for (LensModeEventListener listener : mLensModeEventListenerList) {
							if (listener != null) {
								listener.onLensModeSelected(lensMode);
							}
						}
					}
				}
			};

			mConnectionManager.registerEventListener(mLensModeEventHandler);
		}
	}

	/**
	 * The field is cleared even when there is no ConnectionManager, so the next add builds a fresh
	 * handler.
	 */
	private void unregisterLensModeEventListener() {
		if (mConnectionManager != null && mLensModeEventHandler != null) {
			mConnectionManager.unregisterEventListener(mLensModeEventHandler);
		}
		mLensModeEventHandler = null;
	}

	private void registerTimerEventListener() {
		if (mConnectionManager != null && mTimerEventHandler == null) {
			mTimerEventHandler = new DeviceEventListener() {
				@Override
				public int[] getInterestEventIdList() {
					return new int[] { CommandId.TIMER_UPDATE_CAMERA_PHONE.getValue() };
				}

				@Override
				public void onEventReceived(int eventId, Object... arg) {
					if (arg == null || arg.length == 0) {
						Debug.b(TAG, CommandId.TIMER_UPDATE_CAMERA_PHONE + " event data is invalid");
						return;
					}

					String data = (String) arg[0];
					Debug.a(TAG, CommandId.TIMER_UPDATE_CAMERA_PHONE + " event data : " + data);

					// The listener check comes before parsing, so with an empty list even a
					// malformed payload just returns early.
					if (mTimerEventListenerList == null || mTimerEventListenerList.isEmpty()) {
						Debug.b(TAG, "mTimerEventListenerList is null or empty");
						return;
					}

					// The parsed Timer goes to every listener, including the internal one from
					// initialize that stores it in mCurrentTimer.
					Timer timer = null;
					try {
						timer = Timer.convertFrom(data);
					} catch (IllegalArgumentException e) {
						Debug.b(TAG, CommandId.TIMER_UPDATE_CAMERA_PHONE + " onEventReceived : " + e.toString());
						return;
					}

					for (TimerEventListener listener : mTimerEventListenerList) {
						if (listener != null) {
							listener.onTimerChanged(timer);
						}
					}

				}
			};

			mConnectionManager.registerEventListener(mTimerEventHandler);
		}
	}

	private void unregisterTimerEventListener() {
		if (mConnectionManager != null && mTimerEventHandler != null) {
			mConnectionManager.unregisterEventListener(mTimerEventHandler);
		}
		mTimerEventHandler = null;
	}

	private void registerModeSettingEventListener() {
		if (mConnectionManager != null && mModeSettingEventHandler == null) {
			mModeSettingEventHandler = new DeviceEventListener() {
				@Override
				public int[] getInterestEventIdList() {
					// One handler listens for six ids: four resolution updates, the time-lapse
					// interval, and the looping record time.
					return new int[] { CommandId.VIDEO_RESOLUTION_UPDATE_CAMERA_PHONE.getValue(), CommandId.DUAL_VIDEO_RESOLUTION_UPDATE_CAMERA_PHONE.getValue(), CommandId.TIME_LAPSE_RESOLUTION_UPDATE_CAMERA_PHONE.getValue(), CommandId.DUAL_TIME_LAPSE_RESOLUTION_UPDATE_CAMERA_PHONE.getValue(),
							CommandId.TIME_LAPSE_INTERVAL_TIME_UPDATE_CAMERA_PHONE.getValue(), CommandId.VIDEO_LOOPING_RECORD_TIME_UPDATE_CAMERA_PHONE.getValue() };
				}

				@Override
				public void onEventReceived(int eventId, Object... arg) {

					if (arg == null || arg.length == 0) {
						Debug.b(TAG, eventId + "event data is invalid");
						return;
					}

					String data = (String) arg[0];
					Debug.a(TAG, eventId + "  event data : " + data);

					// With no mode-setting listeners the payload is not parsed at all.
					if (mModeSettingEventListenerList == null || mModeSettingEventListenerList.isEmpty()) {
						Debug.b(TAG, "mModeSettingEventListenerList is null or empty");
						return;
					}

					// Dispatch is by event id. The interval and looping time each have their own
					// callback, and every other id goes through the resolution branch below.
					if (eventId == CommandId.TIME_LAPSE_INTERVAL_TIME_UPDATE_CAMERA_PHONE.getValue()) {
						TimeLapseInterval timeLapseInterval = null;

						try {
							timeLapseInterval = TimeLapseInterval.convertFrom(data);
						} catch (IllegalArgumentException e) {
							Debug.b(TAG, eventId + " onEventReceived : " + e.toString());
							return;
						}

						for (ModeSettingEventListener listener : mModeSettingEventListenerList) {
							if (listener != null) {
								listener.onTimeLapseIntervalChanged(timeLapseInterval);
							}
						}
					} else if (eventId == CommandId.VIDEO_LOOPING_RECORD_TIME_UPDATE_CAMERA_PHONE.getValue()) {
						VideoLoopingRecordingTime videoLoopingRecordingTime = null;

						try {
							videoLoopingRecordingTime = VideoLoopingRecordingTime.convertFrom(data);
						} catch (IllegalArgumentException e) {
							Debug.b(TAG, eventId + " onEventReceived : " + e.toString());
							return;
						}

						for (ModeSettingEventListener listener : mModeSettingEventListenerList) {
							if (listener != null) {
								listener.onVideoLoopingRecordingTimeChanged(videoLoopingRecordingTime);
							}
						}
					} else {
						RecordingResolution recordingResolution = null;
						ShootingMode shootingMode = null;
						LensCount lensCount = null;

						// Each resolution id maps to a shooting mode and lens count; for example,
						// DUAL_TIME_LAPSE_RESOLUTION_UPDATE gives TIME_LAPSE with DUAL. An id
						// outside these four leaves both values null, and the event is dropped.
						if (eventId == CommandId.VIDEO_RESOLUTION_UPDATE_CAMERA_PHONE.getValue()) {
							shootingMode = ShootingMode.VIDEO;
							lensCount = LensCount.SINGLE;
						} else if (eventId == CommandId.DUAL_VIDEO_RESOLUTION_UPDATE_CAMERA_PHONE.getValue()) {
							shootingMode = ShootingMode.VIDEO;
							lensCount = LensCount.DUAL;
						} else if (eventId == CommandId.TIME_LAPSE_RESOLUTION_UPDATE_CAMERA_PHONE.getValue()) {
							shootingMode = ShootingMode.TIME_LAPSE;
							lensCount = LensCount.SINGLE;
						} else if (eventId == CommandId.DUAL_TIME_LAPSE_RESOLUTION_UPDATE_CAMERA_PHONE.getValue()) {
							shootingMode = ShootingMode.TIME_LAPSE;
							lensCount = LensCount.DUAL;
						}

						if (shootingMode == null || lensCount == null) {
							Debug.b(TAG, eventId + " is invalid");
							return;
						}

						// The resolution is parsed only after the id is known to be a resolution
						// event. A bad string ends the event without calling any listener.
						try {
							recordingResolution = RecordingResolution.convertFrom(data);
						} catch (IllegalArgumentException e) {
							Debug.b(TAG, eventId + " onEventReceived : " + e.toString());
							return;
						}

						for (ModeSettingEventListener listener : mModeSettingEventListenerList) {
							if (listener != null) {
								listener.onRecordingResolutionChanged(shootingMode, lensCount, recordingResolution);
							}
						}
					}
				}
			};

			mConnectionManager.registerEventListener(mModeSettingEventHandler);
		}
	}

	private void unregisterModeSettingEventListener() {
		if (mConnectionManager != null && mModeSettingEventHandler != null) {
			mConnectionManager.unregisterEventListener(mModeSettingEventHandler);
		}
		mModeSettingEventHandler = null;
	}

	private void registerDeviceButtonPressEventListener() {
		if (mConnectionManager != null && mDeviceButtonPressEventHandler == null) {
			mDeviceButtonPressEventHandler = new DeviceEventListener() {
				@Override
				public int[] getInterestEventIdList() {
					return new int[] { CommandId.BUTTON_PRESS_CAMERA_PHONE.getValue() };
				}

				@Override
				public void onEventReceived(int eventId, Object... arg) {
					// Any event id other than BUTTON_PRESS is ignored.
					if (eventId == CommandId.BUTTON_PRESS_CAMERA_PHONE.getValue()) {
						if (arg == null || arg.length == 0) {
							Debug.b(TAG, CommandId.BUTTON_PRESS_CAMERA_PHONE + " event data is invalid");
							return;
						}

						String data = (String) arg[0];
						Debug.a(TAG, CommandId.BUTTON_PRESS_CAMERA_PHONE + " event data : " + data);

						if (mDeviceButtonPressEventListenersList != null) {
							for (DeviceButtonPressEventListener listener : mDeviceButtonPressEventListenersList) {
								if (listener != null) {
									// The payload is converted inside the loop, once for each
									// non-null listener, and the result is passed to that
									// listener.
									DeviceButtonType deviceButtonType = DeviceButtonType.convertFrom(data);
									listener.onDeviceButtonPressed(deviceButtonType);
								}
							}
						}
					}
				}
			};

			mConnectionManager.registerEventListener(mDeviceButtonPressEventHandler);
		}
	}

	private void unregisterDeviceButtonPressEventListener() {
		if (mConnectionManager != null && mDeviceButtonPressEventHandler != null) {
			mConnectionManager.unregisterEventListener(mDeviceButtonPressEventHandler);
		}
		mDeviceButtonPressEventHandler = null;
	}

	private void registerLensErrorEventListener() {
		if (mConnectionManager != null && mLensErrorEventHandler == null) {
			mLensErrorEventHandler = new DeviceEventListener() {
				@Override
				public int[] getInterestEventIdList() {
					return new int[] { CommandId.DEVICE_ERROR_UPDATE_CAMERA_PHONE.getValue() };
				}

				@Override
				public void onEventReceived(int eventId, Object... arg) {
					if (arg == null || arg.length == 0) {
						Debug.b(TAG, CommandId.DEVICE_ERROR_UPDATE_CAMERA_PHONE + " event data is invalid");
						return;
					}

					String data = (String) arg[0];
					Debug.a(TAG, CommandId.DEVICE_ERROR_UPDATE_CAMERA_PHONE + " event data : " + data);

					// String equality with LENS_ERROR decides delivery; any other DEVICE_ERROR
					// payload reaches no listener.
					if (data.equals(LENS_ERROR)) {
						if (mLensErrorEventListenerList != null) {
							for (LensErrorEventListener listener : mLensErrorEventListenerList) {
								if (listener != null) {
									listener.onLensErrorOccurred();
								}
							}
						}

					}
				}
			};

			mConnectionManager.registerEventListener(mLensErrorEventHandler);
		}
	}

	private void unregisterLensErrorEventListener() {
		if (mConnectionManager != null && mLensErrorEventHandler != null) {
			mConnectionManager.unregisterEventListener(mLensErrorEventHandler);
		}
		mLensErrorEventHandler = null;
	}

	/**
	 * Obtains the preview controller first, so every later failure must cancel it; the CHANGING
	 * branch and the operation-state failure callback both do so.
	 */
	public void startPreview(final ResponseListener<Void> listener, final Surface surface, final boolean dual) {
		try {
			// An IllegalStateException here is reported as STATE_IMPROPER with its message, and
			// nothing is sent to the device.
			mPreviewStateController = mStateManager.b(PreviewState.PREVIEWING);
		} catch (IllegalStateException e) {
			if (listener != null) {
				listener.onFailed(ErrorCode.STATE_IMPROPER, e.getMessage());
			}
			return;
		}

		// The OperationState from b() is checked next. While it is CHANGING the request is refused
		// and the preview controller cancelled.
		if (mStateManager.b() == OperationState.CHANGING) {
			if (mPreviewStateController != null) {
				mPreviewStateController.cancelChangingState();
			}

			if (listener != null) {
				listener.onFailed(ErrorCode.STATE_IMPROPER, "Current state is improper to execute operation. Operation state = " + mStateManager.b().getValue());
			}

			return;
		}

		// Already in RVF: the operation-state request is skipped and device information is fetched
		// directly.
		if (mStateManager.b() == OperationState.RVF) {
			handlePreview(listener, surface, dual);
			return;
		}

		// Otherwise the device is first asked for CHANGE_TO_RVF, and preview starts only after
		// that request succeeds.
		sendOperationStateRequest(new CommandListener<Void>() {
			@Override
			public void onFailed(final int error, final String errorDescription) {
				if (mPreviewStateController != null) {
					mPreviewStateController.cancelChangingState();
				}

				if (listener != null) {
					listener.onFailed(ErrorCode.convertFrom(error), errorDescription);
				}
			}

			@Override
			public void onDataReceived(Void data) {
				handlePreview(listener, surface, dual);
			}
		}, com.samsung.android.sdk.gear360.core.data.OperationState.CHANGE_TO_RVF);

	}

	/**
	 * Requests ALL_INFO from the device and starts FrameStitch with the reply, the Surface and the
	 * dual flag. The controller is completed before success is reported; a failed request cancels
	 * it.
	 */
	private void handlePreview(final ResponseListener<Void> listener, final Surface surface, final boolean dual) {
		mConnectionManager.sendMessage(mCommandFactory.createCommand(CommandId.ALL_INFO_REQUEST_PHONE_CAMERA, new CommandListener<AllInformation>() {
			@Override
			public void onDataReceived(AllInformation data) {
				mFrameStitch.startPreview(surface, data, dual);
				mPreviewStateController.completeChangingState();

				if (listener != null) {
					listener.onSucceed(null);
				}
			}

			@Override
			public void onFailed(int error, String errorMessage) {
				mPreviewStateController.cancelChangingState();

				if(listener != null) {
					listener.onFailed(ErrorCode.convertFrom(error), errorMessage);
				}
			}
		}));
	}

	/**
	 * Same sequence as the Surface overload, but errors go to the PreviewReceiver's onError, and
	 * success produces no callback from this class. The receiver itself is handed to FrameStitch.
	 */
	public void startPreview(final PreviewReceiver receiver, final int width, final int height, final int bitRate, final boolean dual) {
		try {
			mPreviewStateController = mStateManager.b(PreviewState.PREVIEWING);
		} catch (IllegalStateException e) {
			if (receiver != null) {
				receiver.onError(ErrorCode.STATE_IMPROPER, e.getMessage());
			}
			return;
		}

		if (mStateManager.b() == OperationState.CHANGING) {
			if (mPreviewStateController != null) {
				mPreviewStateController.cancelChangingState();
			}

			if (receiver != null) {
				receiver.onError(ErrorCode.STATE_IMPROPER, "Current state is improper to execute operation. Operation state = " + mStateManager.b().getValue());
			}

			return;
		}

		if (mStateManager.b() == OperationState.RVF) {
			handlePreview(receiver, width, height, bitRate, dual);
			return;
		}

		sendOperationStateRequest(new CommandListener<Void>() {
			@Override
			public void onFailed(final int error, final String errorDescription) {
				if (mPreviewStateController != null) {
					mPreviewStateController.cancelChangingState();
				}

				if (receiver != null) {
					receiver.onError(ErrorCode.convertFrom(error), errorDescription);
				}
			}

			@Override
			public void onDataReceived(Void data) {
				handlePreview(receiver, width, height, bitRate, dual);
			}
		}, com.samsung.android.sdk.gear360.core.data.OperationState.CHANGE_TO_RVF);
	}

	/**
	 * Completes the controller once FrameStitch has been started with the device information and
	 * the requested width, height and bit rate.
	 */
	private void handlePreview(final PreviewReceiver receiver, final int width, final int height, final int bitRate, final boolean dual) {
		mConnectionManager.sendMessage(mCommandFactory.createCommand(CommandId.ALL_INFO_REQUEST_PHONE_CAMERA, new CommandListener<AllInformation>() {
			@Override
			public void onDataReceived(AllInformation data) {
				mFrameStitch.startPreview(data, receiver, width, height, bitRate, dual);
				mPreviewStateController.completeChangingState();
			}

			@Override
			public void onFailed(int error, String errorMessage) {
				mPreviewStateController.cancelChangingState();

				if(receiver != null) {
					receiver.onError(ErrorCode.convertFrom(error), errorMessage);
				}
			}
		}));
	}

	/**
	 * Asks b for PreviewState.IDLE and sends STOP_STREAMING. FrameStitch is stopped only after the
	 * device confirms; a device failure cancels the change and leaves FrameStitch untouched.
	 */
	public void stopPreview(final ResponseListener<Void> listener) {
		try {
			mPreviewStateController = mStateManager.b(PreviewState.IDLE);
		} catch (IllegalStateException e) {
			if (listener != null) {
				listener.onFailed(ErrorCode.STATE_IMPROPER, e.getMessage());
			}
			return;
		}

		// The same STOP_STREAMING command ends both preview and streaming; only the FrameStitch
		// call differs.
		mConnectionManager.sendMessage(mCommandFactory.createCommand(CommandId.STOP_STREAMING_CAMERA_PHONE, new CommandListener<Void>() {
			@Override
			public void onDataReceived(Void data) {
				mFrameStitch.stopPreview();

				mPreviewStateController.completeChangingState();

				if (listener != null) {
					listener.onSucceed(data);
				}

			}

			@Override
			public void onFailed(int error, String errorMessage) {
				mPreviewStateController.cancelChangingState();

				if (listener != null) {
					listener.onFailed(ErrorCode.convertFrom(error), errorMessage);
				}

			}
		}));
	}

	/**
	 * Same path as preview, but with a StreamReceiver. It requests PreviewState.PREVIEWING and
	 * stores its controller in mPreviewStateController, the same field the preview methods use.
	 */
	public void startStreaming(final StreamReceiver receiver, final int width, final int height, final int bitRate, final boolean dual) {
		try {
			mPreviewStateController = mStateManager.b(PreviewState.PREVIEWING);
		} catch (IllegalStateException e) {
			if (receiver != null) {
				receiver.onError(ErrorCode.STATE_IMPROPER, e.getMessage());
			}
			return;
		}

		if (mStateManager.b() == OperationState.CHANGING) {
			if (mPreviewStateController != null) {
				mPreviewStateController.cancelChangingState();
			}

			if (receiver != null) {
				receiver.onError(ErrorCode.STATE_IMPROPER, "Current state is improper to execute operation. Operation state = " + mStateManager.b().getValue());
			}

			return;
		}

		if (mStateManager.b() == OperationState.RVF) {
			handleStreaming(receiver, width, height, bitRate, dual);
			return;
		}

		sendOperationStateRequest(new CommandListener<Void>() {
			@Override
			public void onFailed(final int error, final String errorDescription) {
				if (mPreviewStateController != null) {
					mPreviewStateController.cancelChangingState();
				}

				if (receiver != null) {
					receiver.onError(ErrorCode.convertFrom(error), errorDescription);
				}
			}

			@Override
			public void onDataReceived(Void data) {
				handleStreaming(receiver, width, height, bitRate, dual);
			}
		}, com.samsung.android.sdk.gear360.core.data.OperationState.CHANGE_TO_RVF);
	}

	/**
	 * Completes the controller once FrameStitch.startStreaming has the device information; errors
	 * go to the receiver's onError.
	 */
	private void handleStreaming(final StreamReceiver receiver, final int width, final int height, final int bitRate, final boolean dual) {
		mConnectionManager.sendMessage(mCommandFactory.createCommand(CommandId.ALL_INFO_REQUEST_PHONE_CAMERA, new CommandListener<AllInformation>() {
			@Override
			public void onDataReceived(AllInformation data) {
				mFrameStitch.startStreaming(data, receiver, width, height, bitRate, dual);
				mPreviewStateController.completeChangingState();
			}

			@Override
			public void onFailed(int error, String errorMessage) {
				mPreviewStateController.cancelChangingState();

				if(receiver != null) {
					receiver.onError(ErrorCode.convertFrom(error), errorMessage);
				}
			}
		}));
	}

	/**
	 * Mirror of stopPreview that calls FrameStitch.stopStreaming after STOP_STREAMING succeeds.
	 */
	public void stopStreaming(final ResponseListener<Void> listener) {
		try {
			mPreviewStateController = mStateManager.b(PreviewState.IDLE);
		} catch (IllegalStateException e) {
			if (listener != null) {
				listener.onFailed(ErrorCode.STATE_IMPROPER, e.getMessage());
			}
			return;
		}

		mConnectionManager.sendMessage(mCommandFactory.createCommand(CommandId.STOP_STREAMING_CAMERA_PHONE, new CommandListener<Void>() {
			@Override
			public void onDataReceived(Void data) {
				mFrameStitch.stopStreaming();

				mPreviewStateController.completeChangingState();

				if (listener != null) {
					listener.onSucceed(data);
				}

			}

			@Override
			public void onFailed(int error, String errorMessage) {
				mPreviewStateController.cancelChangingState();

				if (listener != null) {
					listener.onFailed(ErrorCode.convertFrom(error), errorMessage);
				}

			}
		}));
	}

	/**
	 * This method and the setting methods down to setShootingMode pass their arguments straight to
	 * mSetting. This class adds no checks of its own on values or state.
	 */
	public void getSupportedExposureValueRange(final ResponseListener<ExposureValueRange> listener) {
		if (mSetting != null) {
			mSetting.a(listener);
		}
	}

	public void getExposureValue(final ResponseListener<Float> listener) {
		if (mSetting != null) {
			mSetting.b(listener);
		}
	}

	public void setExposureValue(final ResponseListener<Void> listener, final float value) {
		if (mSetting != null) {
			mSetting.a(listener, value);
		}
	}

	public void getSupportedWhiteBalanceList(final ResponseListener<List<WhiteBalance>> listener) {
		if (mSetting != null) {
			mSetting.c(listener);
		}
	}

	public void getWhiteBalance(final ResponseListener<WhiteBalance> listener) {
		if (mSetting != null) {
			mSetting.d(listener);
		}
	}

	public void setWhiteBalance(final ResponseListener<Void> listener, final WhiteBalance whiteBalance) {
		if (mSetting != null) {
			mSetting.a(listener, whiteBalance);
		}
	}

	public void isPhotoHdrEnabled(final ResponseListener<Boolean> listener) {
		if (mSetting != null) {
			mSetting.e(listener);
		}
	}

	public void setPhotoHdrEnabled(final ResponseListener<Void> listener, final boolean enable) {
		if (mSetting != null) {
			mSetting.a(listener, enable);
		}
	}

	public void isRecordingHdrEnabled(final ResponseListener<Boolean> listener) {
		if (mSetting != null) {
			mSetting.f(listener);
		}
	}

	public void setRecordingHdrEnabled(final ResponseListener<Void> listener, final boolean enable) {
		if (mSetting != null) {
			mSetting.b(listener, enable);
		}
	}

	public void getSupportedTimeLapseIntervalList(final ResponseListener<List<TimeLapseInterval>> listener) {
		if (mSetting != null) {
			mSetting.g(listener);
		}
	}

	public void getTimeLapseInterval(final ResponseListener<TimeLapseInterval> listener) {
		if (mSetting != null) {
			mSetting.h(listener);
		}
	}

	public void setTimeLapseInterval(final ResponseListener<Void> listener, final TimeLapseInterval timeLapseInterval) {
		if (mSetting != null) {
			mSetting.a(listener, timeLapseInterval);
		}
	}

	public void getSupportedVideoLoopingRecordingTimeList(final ResponseListener<List<VideoLoopingRecordingTime>> listener) {
		if (mSetting != null) {
			mSetting.i(listener);
		}
	}

	public void getVideoLoopingRecordingTime(final ResponseListener<VideoLoopingRecordingTime> listener) {
		if (mSetting != null) {
			mSetting.j(listener);
		}
	}

	public void setVideoLoopingRecordingTime(final ResponseListener<Void> listener, final VideoLoopingRecordingTime recordingTime) {
		if (mSetting != null) {
			mSetting.a(listener, recordingTime);
		}
	}

	public void getSupportedLensModeList(final ResponseListener<List<LensMode>> listener) {
		if (mSetting != null) {
			mSetting.k(listener);
		}
	}

	public void getLensMode(final ResponseListener<LensMode> listener) {
		if (mSetting != null) {
			mSetting.l(listener);
		}
	}

	public void setLensMode(final ResponseListener<Void> listener, final LensMode lensMode) {
		if (mSetting != null) {
			mSetting.a(listener, lensMode);
		}
	}

	public void getSupportedIsoSensitivityList(final ResponseListener<List<IsoSensitivity>> listener) {
		if (mSetting != null) {
			mSetting.m(listener);
		}
	}

	public void getIsoSensitivity(final ResponseListener<IsoSensitivity> listener) {
		if (mSetting != null) {
			mSetting.n(listener);
		}
	}

	public void setIsoSensitivity(final ResponseListener<Void> listener, final IsoSensitivity isoSensitivity) {
		if (mSetting != null) {
			mSetting.a(listener, isoSensitivity);
		}
	}

	public void getSupportedTimerList(final ResponseListener<List<Timer>> listener) {
		if (mSetting != null) {
			mSetting.o(listener);
		}
	}

	/**
	 * Wraps the caller's listener so that a successful read also refreshes mCurrentTimer before
	 * the caller hears of it. The photo and recording paths rely on this to leave their null-timer
	 * branch.
	 */
	public void getTimer(final ResponseListener<Timer> listener) {
		if (mSetting != null) {
			mSetting.p(new ResponseListener<Timer>() {
				@Override
				public void onSucceed(Timer timer) {
					mCurrentTimer = timer;

					if (listener != null) {
						listener.onSucceed(timer);
					}
				}

				@Override
				public void onFailed(ErrorCode error, String errorMessage) {
					if(listener != null) {
						listener.onFailed(error, errorMessage);
					}
				}
			});
		}
	}

	/**
	 * mCurrentTimer changes only after the device accepts the new timer, so a failed write keeps
	 * the old cached value.
	 */
	public void setTimer(final ResponseListener<Void> listener, final Timer timer) {
		if (mSetting != null) {
			mSetting.a(new ResponseListener<Void>() {
				@Override
				public void onSucceed(Void data) {
					mCurrentTimer = timer;

					if (listener != null) {
						listener.onSucceed(data);
					}
				}

				@Override
				public void onFailed(ErrorCode error, String errorMessage) {
					if (listener != null) {
						listener.onFailed(error, errorMessage);
					}
				}
			}, timer);
		}
	}

	public void getSupportedSharpnessList(final ResponseListener<List<Sharpness>> listener) {
		if (mSetting != null) {
			mSetting.q(listener);
		}
	}

	public void getSharpness(final ResponseListener<Sharpness> listener) {
		if (mSetting != null) {
			mSetting.r(listener);
		}
	}

	public void setSharpness(final ResponseListener<Void> listener, final Sharpness sharpness) {
		if (mSetting != null) {
			mSetting.a(listener, sharpness);
		}
	}

	public void isWindCutEnabled(final ResponseListener<Boolean> listener) {
		if (mSetting != null) {
			mSetting.s(listener);
		}
	}

	public void setWindCutEnabled(final ResponseListener<Void> listener, final boolean windCutEnable) {
		if (mSetting != null) {
			mSetting.c(listener, windCutEnable);
		}
	}

	public void getSupportedMainLensList(final ResponseListener<List<MainLens>> listener) {
		if (mSetting != null) {
			mSetting.t(listener);
		}
	}

	public void getMainLens(final ResponseListener<MainLens> listener) {
		if (mSetting != null) {
			mSetting.u(listener);
		}
	}

	public void setMainLens(final ResponseListener<Void> listener, final MainLens mainLens) {
		if (mSetting != null) {
			mSetting.a(listener, mainLens);
		}
	}

	/**
	 * Photo resolution is keyed by shooting mode and lens count, and both are passed through to
	 * mSetting.
	 */
	public void getSupportedPhotoResolutionList(final ResponseListener<List<PhotoResolution>> listener, final ShootingMode shootingMode, final LensCount lensCount) {
		if (mSetting != null) {
			mSetting.a(listener, shootingMode, lensCount);
		}
	}

	public void getPhotoResolution(final ResponseListener<PhotoResolution> listener, final ShootingMode shootingMode, final LensCount lensCount) {
		if (mSetting != null) {
			mSetting.b(listener, shootingMode, lensCount);
		}
	}

	public void setPhotoResolution(final ResponseListener<Void> listener, final ShootingMode shootingMode, final LensCount lensCount, final PhotoResolution photoResolution) {
		if (mSetting != null) {
			mSetting.a(listener, shootingMode, lensCount, photoResolution);
		}
	}

	public void getSupportedRecordingResolutionList(final ResponseListener<List<RecordingResolution>> listener, final ShootingMode shootingMode, final LensCount lensCount) {
		if (mSetting != null) {
			mSetting.c(listener, shootingMode, lensCount);
		}
	}

	public void getRecordingResolution(final ResponseListener<RecordingResolution> listener, final ShootingMode shootingMode, final LensCount lensCount) {
		if (mSetting != null) {
			mSetting.d(listener, shootingMode, lensCount);
		}
	}

	public void setRecordingResolution(final ResponseListener<Void> listener, final ShootingMode shootingMode, final LensCount lensCount, final RecordingResolution recordingResolution) {
		if (mSetting != null) {
			mSetting.a(listener, shootingMode, lensCount, recordingResolution);
		}
	}

	public void getSupportedShootingModeList(final ResponseListener<List<ShootingMode>> listener) {
		if (mSetting != null) {
			mSetting.v(listener);
		}
	}

	/**
	 * Also called by initializeState to seed the shooting state.
	 */
	public void getShootingMode(final ResponseListener<ShootingMode> listener) {
		if (mSetting != null) {
			mSetting.w(listener);
		}
	}

	public void setShootingMode(final ResponseListener<ShootingMode> listener, final ShootingMode shootingMode) {
		if (mSetting != null) {
			mSetting.a(listener, shootingMode);
		}
	}

	/**
	 * Convenience overload that requests the photo with a null location.
	 */
	public void takePhoto(final TimerResponseListener<Integer> listener) {
		takePhoto(listener, null);
	}

	/**
	 * Checks that the photo state is IDLE, requests TAKING, checks storage, chooses the command
	 * from the shooting state, makes sure the timer is known, then runs the optional countdown and
	 * sends the command. The failure paths here pass TakePhotoState.IDLE back to b instead of
	 * cancelling a controller.
	 */
	public void takePhoto(final TimerResponseListener<Integer> listener, final Location location) {
		final TakePhotoState currentTakePhotoState = mStateManager.d();

		// Only an IDLE photo state may start. A photo that is counting down or in flight is
		// refused with STATE_IMPROPER.
		if (currentTakePhotoState != TakePhotoState.IDLE) {
			if (listener != null) {
				listener.onFailed(ErrorCode.STATE_IMPROPER, "TakePhotoState = " + currentTakePhotoState);
			}

			return;
		}

		try {
			// Unlike preview and recording, the controller returned for TAKING is not kept.
			mStateManager.b(TakePhotoState.TAKING);
		} catch (IllegalStateException e) {
			if(listener != null) {
				listener.onFailed(ErrorCode.STATE_IMPROPER, e.getMessage());
			}
			return;
		}

		sendGetRemainStorageInfoRequest(new CommandListener<RemainingStorageInformation>() {
			@Override
			public void onDataReceived(RemainingStorageInformation data) {
				// The value of c() in the storage reply is compared to 10. Below that, the photo
				// is refused with NOT_ENOUGH_CAPACITY and an empty description; for example, 9
				// fails and 10 proceeds.
				if (data.c() < 10) {
					Debug.b(TAG, "Fail - Not enough capacity");
					mStateManager.b(TakePhotoState.IDLE);
					if (listener != null) {
						listener.onFailed(ErrorCode.NOT_ENOUGH_CAPACITY, "");
					}

					return;
				}

				// The command follows the shooting state: PHOTO, SELFIE and HDR each map to their
				// own request. Any other state, such as VIDEO or TIME_LAPSE, fails with
				// COMMAND_FAIL.
				CommandId commandId;
				if (mStateManager.a() == ShootingState.PHOTO) {
					commandId = CommandId.TAKE_PHOTO_REQUEST_PHONE_CAMERA;
				} else if (mStateManager.a() == ShootingState.SELFIE) {
					commandId = CommandId.TAKE_SELFIE_REQUEST_PHONE_CAMERA;
				} else if (mStateManager.a() == ShootingState.HDR) {
					commandId = CommandId.TAKE_HDR_PHOTO_REQUEST_PHONE_CAMERA;
				} else {
					Debug.b(TAG, "Fail - Invalid Shooing Mode Type : " + mStateManager.a());
					mStateManager.b(TakePhotoState.IDLE);
					if (listener != null) {
						listener.onFailed(ErrorCode.COMMAND_FAIL, "Invalid Shooing Mode Type : " + mStateManager.a());
					}

					return;
				}

				// With no cached timer, getTimer runs first; it stores the result in
				// mCurrentTimer, which sendTimerTakePhotoRequest then reads.
				if (mCurrentTimer == null) {
					getTimer(new ResponseListener<Timer>() {
						@Override
						public void onSucceed(Timer timer) {
							sendTimerTakePhotoRequest(listener, commandId, location);
						}

						@Override
						public void onFailed(ErrorCode error, String errorDescription) {
							mStateManager.b(TakePhotoState.IDLE);
							if (listener != null) {
								listener.onFailed(error, errorDescription);
							}
						}
					});
				} else {
					sendTimerTakePhotoRequest(listener, commandId, location);
				}
			}

			@Override
			public void onFailed(int error, String errorMessage) {
				mStateManager.b(TakePhotoState.IDLE);
				if (listener != null) {
					listener.onFailed(ErrorCode.convertFrom(error), errorMessage);
				}
			}
		});
 	}


	/**
	 * The cancel flag is set before anything else, so any countdown tick that still runs returns
	 * at once.
	 */
	public void cancelTakingPhoto(final ResponseListener<Void> listener) {
		mIsTimerTaskCanceled = true;

		// A non-null task means a countdown is running. The pending tick is removed and STOP_TIMER
		// is sent, and the photo state goes back to IDLE only after the device confirms.
		if (mCurrentTimerTask != null) {
			mTimerHandler.removeCallbacks(mCurrentTimerTask);

			sendTimerOperationRequest(new CommandListener<Void>() {
				@Override
				public void onDataReceived(Void data) {
					mStateManager.b(TakePhotoState.IDLE);

					if (listener != null) {
						listener.onSucceed(data);
					}
				}

				@Override
				public void onFailed(int error, String errorDescription) {
					if (listener != null) {
						listener.onFailed(ErrorCode.convertFrom(error), errorDescription);
					}
				}
			}, CommandId.STOP_TIMER_REQUEST_PHONE_CAMERA);
		} else {
			// With no countdown, cancellation is refused. IDLE means there is nothing to cancel;
			// any other state is reported as already started.
			TakePhotoState takePhotoState = mStateManager.d();

			if (takePhotoState == TakePhotoState.IDLE) {
				if (listener != null) {
					listener.onFailed(ErrorCode.STATE_IMPROPER, "TakePhotoState = " + takePhotoState);
				}
			} else {
				if (listener != null) {
					listener.onFailed(ErrorCode.STATE_IMPROPER, "Fail to cancel taking a photo because it is already started");
				}
			}
		}

	}

	/**
	 * Turns a null reply into onFailed with the first RESPONSE_INVALID code, so the callers read
	 * the storage data without their own null check.
	 */
	private void sendGetRemainStorageInfoRequest(final CommandListener<RemainingStorageInformation> listener) {
		mConnectionManager.sendMessage(mCommandFactory.createCommand(CommandId.GET_REMAIN_STORAGE_INFORMATION_PHONE_CAMERA, new CommandListener<RemainingStorageInformation>() {
			@Override
			public void onDataReceived(RemainingStorageInformation data) {
				Debug.a(TAG, "Success - " + CommandId.GET_REMAIN_STORAGE_INFORMATION_PHONE_CAMERA);

				if (data == null) {
					if (listener != null) {
						listener.onFailed(ErrorCode.RESPONSE_INVALID.getValues()[0], "RemainingStorageInformation is null");
					}

					return;
				}

				if (listener != null) {
					listener.onDataReceived(data);
				}
			}

			@Override
			public void onFailed(int error, String errorDescription) {
				Debug.b(TAG, "Fail - " + CommandId.GET_REMAIN_STORAGE_INFORMATION_PHONE_CAMERA + "-" + (errorDescription != null ? errorDescription : ""));

				if (listener != null) {
					listener.onFailed(error, errorDescription);
				}
			}
		}));
	}

	/**
	 * Switches the device operation state in up to two steps. It sends GET_CHANGEABLE_STATUS with
	 * the requested state and, when the device answers with a different state, sends
	 * SET_OPERATION_STATUS. The controller from b is completed after either success and cancelled
	 * on either failure.
	 */
	final void sendOperationStateRequest(final CommandListener<Void> listener, final com.samsung.android.sdk.gear360.core.data.OperationState requestState) {
		try {
			// The two OperationState types are converted by value: the core.data type goes into
			// the commands, and the core.state type goes to the state manager.
			final StateController operationStateController = mStateManager.b(OperationState.convertFrom(requestState.getValue()));

			mConnectionManager.sendMessage(mCommandFactory.createCommand(CommandId.GET_CHANGEABLE_STATUS_PHONE_CAMERA, new CommandListener<com.samsung.android.sdk.gear360.core.data.OperationState>() {
				@Override
				public void onDataReceived(com.samsung.android.sdk.gear360.core.data.OperationState data) {
					Debug.a(TAG, "Success - " + CommandId.GET_CHANGEABLE_STATUS_PHONE_CAMERA);

					// A reply equal to requestState needs no SET. It is converted and passed to
					// mStateManager.a before the controller completes.
					if (data == requestState) {
						mStateManager.a(OperationState.convertFrom(data.getValue()));
						operationStateController.completeChangingState();
						if (listener != null) {
							listener.onDataReceived(null);
						}
					} else {
						// The SET reply, not requestState, is what gets converted and passed to
						// the state manager.
						mConnectionManager.sendMessage(mCommandFactory.createCommand(CommandId.SET_OPERATION_STATUS_PHONE_CAMERA, new CommandListener<com.samsung.android.sdk.gear360.core.data.OperationState>() {
							@Override
							public void onDataReceived(com.samsung.android.sdk.gear360.core.data.OperationState data) {
								Debug.a(TAG, "Success - " + CommandId.SET_OPERATION_STATUS_PHONE_CAMERA);
								mStateManager.a(OperationState.convertFrom(data.getValue()));
								operationStateController.completeChangingState();
								if (listener != null) {
									listener.onDataReceived(null);
								}
							}

							@Override
							public void onFailed(int error, String errorDescription) {
								Debug.b(TAG, "Fail - " + CommandId.SET_OPERATION_STATUS_PHONE_CAMERA + "-" + (errorDescription != null ? errorDescription : ""));
								operationStateController.cancelChangingState();
								if (listener != null) {
									listener.onFailed(error, errorDescription);
								}
							}
						}, requestState));
					}
				}

				@Override
				public void onFailed(int error, String errorDescription) {
					Debug.b(TAG, "Fail - " + CommandId.GET_CHANGEABLE_STATUS_PHONE_CAMERA + "-" + ((errorDescription != null) ? errorDescription : ""));
					operationStateController.cancelChangingState();
					if (listener != null) {
						listener.onFailed(error, errorDescription);
					}
				}
			}, requestState));
		} catch (IllegalStateException e) {
			if(listener != null) {
				// getValues()[0] picks the first int code of STATE_IMPROPER, because
				// CommandListener.onFailed takes an int.
				listener.onFailed(ErrorCode.STATE_IMPROPER.getValues()[0], e.getMessage());
			}
		}
	}

	/**
	 * With a timer other than OFF, START_TIMER is sent first, and the countdown starts only after
	 * the device accepts it. The photo command then runs from the countdown's final step.
	 * Timer.OFF sends the photo command at once.
	 */
	final void sendTimerTakePhotoRequest(final TimerResponseListener<Integer> listener, final CommandId commandId, final Location location) {
		// When the timer is unknown, it is fetched and this method calls itself again; getTimer
		// fills mCurrentTimer before calling back.
		if (mCurrentTimer == null) {
			getTimer(new ResponseListener<Timer>() {
				@Override
				public void onSucceed(Timer timer) {
					sendTimerTakePhotoRequest(listener, commandId, location);
				}

				@Override
				public void onFailed(ErrorCode error, String errorDescription) {
					if (listener != null) {
						listener.onFailed(error, errorDescription);
					}
				}
			});
		} else if (mCurrentTimer != null) {
			if (mCurrentTimer != Timer.OFF) {
				sendTimerOperationRequest(new CommandListener<Void>() {
					@Override
					public void onDataReceived(Void data) {
						// Clears any earlier cancel so this new countdown can run. The count comes
						// from the timer value; for example, 3 gives ticks 3, 2, 1 and the photo
						// about three seconds after START_TIMER is accepted.
						mIsTimerTaskCanceled = false;
						processTimerTask(listener, mCurrentTimer.getValue(), new Runnable() {
							@Override
							public void run() {
								sendTakePhotoRequest(listener, commandId, location);
							}
						});
					}

					@Override
					public void onFailed(int error, String errorDescription) {
						// A refused START_TIMER ends the attempt and returns the photo state to
						// IDLE.
						mStateManager.b(TakePhotoState.IDLE);

						if (listener != null) {
							listener.onFailed(ErrorCode.convertFrom(error), errorDescription);
						}
					}
				}, CommandId.START_TIMER_REQUEST_PHONE_CAMERA);
			} else {
				sendTakePhotoRequest(listener, commandId, location);
			}
		}
	}

	final void sendTakePhotoRequest(final ResponseListener<Integer> listener, final CommandId commandId, final Location location) {
		// Latitude goes into the core Location through a and longitude through b. With no
		// location, null goes into the command.
		com.samsung.android.sdk.gear360.core.data.Location location1 = null;
		if (location != null) {
			location1 = new com.samsung.android.sdk.gear360.core.data.Location();
			location1.a(location.getLatitude());
			location1.b(location.getLongitude());
		}

		mConnectionManager.sendMessage(mCommandFactory.createCommand(commandId, new CommandListener<TakePhotoResult>() {
			@Override
			public void onDataReceived(TakePhotoResult data) {
				Debug.a(TAG, "Success - " + commandId);

				// The photo state returns to IDLE on both reply paths before the listener runs. On
				// success the listener gets data.a() only when the reply is non-null.
				mStateManager.b(TakePhotoState.IDLE);

				if (listener != null && data != null) {
					listener.onSucceed(data.a());
				}
			}

			@Override
			public void onFailed(int error, String errorDescription) {
				Debug.b(TAG, "Fail - " + commandId + "-" + (errorDescription != null ? errorDescription : ""));

				mStateManager.b(TakePhotoState.IDLE);

				if (listener != null) {
					listener.onFailed(ErrorCode.convertFrom(error), errorDescription);
				}
			}
		}, location1));
	}

	/**
	 * Small relay used for START_TIMER and STOP_TIMER that passes on the Void reply or the error.
	 */
	private void sendTimerOperationRequest(final CommandListener<Void> listener, final CommandId commandId) {
		mConnectionManager.sendMessage(mCommandFactory.createCommand(commandId, new CommandListener<Void>() {
			@Override
			public void onDataReceived(Void data) {
				Debug.a(TAG, "Success - " + commandId);

				if (listener != null) {
					listener.onDataReceived(data);
				}
			}

			@Override
			public void onFailed(int error, String errorDescription) {
				Debug.b(TAG, "Fail - " + commandId + "-" + (errorDescription != null ? errorDescription : ""));
				if (listener != null) {
					listener.onFailed(error, errorDescription);
				}
			}
		}));
	}

	/**
	 * Convenience overload that starts recording with a null location.
	 */
	public void startRecording(final TimerResponseListener<Integer> listener) {
		startRecording(listener, null);
	}

	/**
	 * Recording can start only from IDLE. Unlike takePhoto, the RECORDING controller is kept in
	 * mRecordingStateController, and each failure path in this method cancels it.
	 */
	public void startRecording(final TimerResponseListener<Integer> listener, final Location location) {
		RecordingState currentState = mStateManager.e();

		if (currentState != RecordingState.IDLE) {
			if (listener != null) {
				listener.onFailed(ErrorCode.STATE_IMPROPER, "RecordingState = " + currentState);
			}

			return;
		}

		try {
			mRecordingStateController = mStateManager.b(RecordingState.RECORDING);
		} catch (IllegalStateException e) {
			if (listener != null) {
				listener.onFailed(ErrorCode.STATE_IMPROPER, e.getMessage());
			}
			return;
		}

		sendGetRemainStorageInfoRequest(new CommandListener<RemainingStorageInformation>() {
			@Override
			public void onDataReceived(RemainingStorageInformation data) {
				// Same storage threshold as takePhoto: a c() value below 10 cancels the change
				// with NOT_ENOUGH_CAPACITY.
				if (data.c() < 10) {
					Debug.b(TAG, "Fail - Not enough capacity");

					mRecordingStateController.cancelChangingState();

					if (listener != null) {
						listener.onFailed(ErrorCode.NOT_ENOUGH_CAPACITY, "");
					}

					return;
				}

				// A TIME_LAPSE shooting state starts a time lapse; any other shooting state starts
				// a video recording.
				if (mCurrentTimer == null) {
					getTimer(new ResponseListener<Timer>() {
						@Override
						public void onSucceed(Timer timer) {
							if (mStateManager.a() == ShootingState.TIME_LAPSE) {
								sendTimerStartTimeLapseRequest(listener, location);
							} else {
								sendTimerStartRecordingVideoRequest(listener, location);
							}
						}

						@Override
						public void onFailed(ErrorCode error, String errorDescription) {
							mRecordingStateController.cancelChangingState();

							if (listener != null) {
								listener.onFailed(error, errorDescription);
							}
						}
					});
				} else if (mStateManager.a() == ShootingState.TIME_LAPSE) {
					sendTimerStartTimeLapseRequest(listener, location);
				} else {
					sendTimerStartRecordingVideoRequest(listener, location);
				}
			}

			@Override
			public void onFailed(int error, String errorMessage) {
				mRecordingStateController.cancelChangingState();

				if (listener != null) {
					listener.onFailed(ErrorCode.convertFrom(error), errorMessage);
				}

			}
		});
	}

	/**
	 * Same rule as cancelTakingPhoto: only a running countdown can be cancelled. After STOP_TIMER
	 * succeeds, the pending RECORDING change is cancelled rather than completed.
	 */
	public void cancelStartingRecording(final ResponseListener<Void> listener) {
		mIsTimerTaskCanceled = true;

		if (mCurrentTimerTask != null) {
			mTimerHandler.removeCallbacks(mCurrentTimerTask);

			sendTimerOperationRequest(new CommandListener<Void>() {
				@Override
				public void onDataReceived(Void data) {
					if (mRecordingStateController != null) {
						mRecordingStateController.cancelChangingState();
					}

					if (listener != null) {
						listener.onSucceed(data);
					}
				}

				@Override
				public void onFailed(int error, String errorDescription) {
					if (listener != null) {
						listener.onFailed(ErrorCode.convertFrom(error), errorDescription);
					}
				}
			}, CommandId.STOP_TIMER_REQUEST_PHONE_CAMERA);
		} else {
			RecordingState recordingState = mStateManager.e();

			if (recordingState == RecordingState.IDLE) {
				if (listener != null) {
					listener.onFailed(ErrorCode.STATE_IMPROPER, "RecordingState = " + recordingState);
				}
			} else {
				if (listener != null) {
					listener.onFailed(ErrorCode.STATE_IMPROPER, "Fail to cancel starting recording because it is already started");
				}
			}
		}
	}

	/**
	 * Same shape as sendTimerTakePhotoRequest, ending in START_RECORDING_VIDEO. A refused
	 * START_TIMER cancels the recording controller.
	 */
	final void sendTimerStartRecordingVideoRequest(final TimerResponseListener<Integer> listener, final Location location) {
 		if (mCurrentTimer == null) {
			getTimer(new ResponseListener<Timer>() {
				@Override
				public void onSucceed(Timer timer) {
					sendTimerStartRecordingVideoRequest(listener, location);
				}

				@Override
				public void onFailed(ErrorCode error, String errorDescription) {
					if (listener != null) {
						listener.onFailed(error, errorDescription);
					}
				}
			});
		} else if (mCurrentTimer != null) {
			if (mCurrentTimer != Timer.OFF) {
				sendTimerOperationRequest(new CommandListener<Void>() {
					@Override
					public void onDataReceived(Void data) {
						mIsTimerTaskCanceled = false;
						processTimerTask(listener, mCurrentTimer.getValue(), new Runnable() {
							@Override
							public void run() {
								sendStartRecordingVideoRequest(listener, location);
							}
						});
					}

					@Override
					public void onFailed(int error, String errorDescription) {
						mRecordingStateController.cancelChangingState();

						if (listener != null) {
							listener.onFailed(ErrorCode.convertFrom(error), errorDescription);
						}
					}
				}, CommandId.START_TIMER_REQUEST_PHONE_CAMERA);
			} else {
				sendStartRecordingVideoRequest(listener, location);
			}
		}
	}

	/**
	 * The Integer reply is passed straight to the listener, while the time-lapse path takes its
	 * number from the a() of a RecordingResult.
	 */
	final void sendStartRecordingVideoRequest(final ResponseListener<Integer> listener, final Location location) {
		com.samsung.android.sdk.gear360.core.data.Location location1 = null;
		if (location != null) {
			location1 = new com.samsung.android.sdk.gear360.core.data.Location();
			location1.a(location.getLatitude());
			location1.b(location.getLongitude());
		}

		mConnectionManager.sendMessage(mCommandFactory.createCommand(CommandId.START_RECORDING_VIDEO_REQUEST_PHONE_CAMERA, new CommandListener<Integer>() {
			@Override
			public void onDataReceived(Integer data) {
				Debug.a(TAG, "Success - " + CommandId.START_RECORDING_VIDEO_REQUEST_PHONE_CAMERA);

				if (mRecordingStateController != null) {
					mRecordingStateController.completeChangingState();
				}

				if (listener != null) {
					listener.onSucceed(data);
				}
			}

			@Override
			public void onFailed(int error, String errorDescription) {
				Debug.b(TAG, "Fail - " + CommandId.START_RECORDING_VIDEO_REQUEST_PHONE_CAMERA + "-" + (errorDescription != null ? errorDescription : ""));

				if (mRecordingStateController != null) {
					mRecordingStateController.cancelChangingState();
				}

				if (listener != null) {
					listener.onFailed(ErrorCode.convertFrom(error), errorDescription);
				}
			}
		}, location1));
	}

	/**
	 * Time-lapse twin of sendTimerStartRecordingVideoRequest: same timer fetch, START_TIMER and
	 * countdown, ending in START_TIME_LAPSE.
	 */
	final void sendTimerStartTimeLapseRequest(final TimerResponseListener<Integer> listener, final Location location) {
		if (mCurrentTimer == null) {
			getTimer(new ResponseListener<Timer>() {
				@Override
				public void onSucceed(Timer timer) {
					sendTimerStartTimeLapseRequest(listener, location);
				}

				@Override
				public void onFailed(ErrorCode error, String errorDescription) {
					if (listener != null) {
						listener.onFailed(error, errorDescription);
					}
				}
			});
		} else if (mCurrentTimer != null) {
			if (mCurrentTimer != Timer.OFF) {
				sendTimerOperationRequest(new CommandListener<Void>() {
					@Override
					public void onDataReceived(Void data) {
						mIsTimerTaskCanceled = false;
						processTimerTask(listener, mCurrentTimer.getValue(), new Runnable() {
							@Override
							public void run() {
								sendStartTimeLapseRequest(listener, location);
							}
						});
					}

					@Override
					public void onFailed(int error, String errorDescription) {
						mRecordingStateController.cancelChangingState();

						if (listener != null) {
							listener.onFailed(ErrorCode.convertFrom(error), errorDescription);
						}
					}
				}, CommandId.START_TIMER_REQUEST_PHONE_CAMERA);
			} else {
				sendStartTimeLapseRequest(listener, location);
			}
		}
	}

	final void sendStartTimeLapseRequest(final ResponseListener<Integer> listener, final Location location) {
		com.samsung.android.sdk.gear360.core.data.Location location1 = null;
		if (location != null) {
			location1 = new com.samsung.android.sdk.gear360.core.data.Location();
			location1.a(location.getLatitude());
			location1.b(location.getLongitude());
		}

		// The recording controller is completed on success and cancelled on failure, as in the
		// video path.
		mConnectionManager.sendMessage(mCommandFactory.createCommand(CommandId.START_TIME_LAPSE_REQUEST_PHONE_CAMERA, new CommandListener<RecordingResult>() {
			@Override
			public void onDataReceived(RecordingResult data) {
				Debug.a(TAG, "Success - " + CommandId.START_TIME_LAPSE_REQUEST_PHONE_CAMERA);

				if (mRecordingStateController != null) {
					mRecordingStateController.completeChangingState();
				}

				if (listener != null) {
					listener.onSucceed(data.a());
				}
			}

			@Override
			public void onFailed(int error, String errorDescription) {
				Debug.b(TAG, "Fail - " + CommandId.START_TIME_LAPSE_REQUEST_PHONE_CAMERA + "-" + (errorDescription != null ? errorDescription : ""));

				if (mRecordingStateController != null) {
					mRecordingStateController.cancelChangingState();
				}

				if (listener != null) {
					listener.onFailed(ErrorCode.convertFrom(error), errorDescription);
				}
			}
		}, location1));
	}

	/**
	 * Allowed only while RECORDING. It requests PAUSED through b and sends PAUSE_RECORDING with
	 * RecordingOperation.PAUSE, then completes or cancels the controller on the reply. A null
	 * reply completes the change without notifying the listener.
	 */
	public void pauseRecording(final ResponseListener<Integer> listener) {
		RecordingState currentState = mStateManager.e();

		if (currentState != RecordingState.RECORDING) {
			if (listener != null) {
				listener.onFailed(ErrorCode.STATE_IMPROPER, "RecordingState = " + currentState);
			}

			return;
		}

		try {
			mRecordingStateController = mStateManager.b(RecordingState.PAUSED);

			mConnectionManager.sendMessage(mCommandFactory.createCommand(CommandId.PAUSE_RECORDING_VIDEO_REQUEST_PHONE_CAMERA, new CommandListener<Integer>() {
				@Override
				public void onDataReceived(Integer data) {
					Debug.a(TAG, "Success - " + CommandId.PAUSE_RECORDING_VIDEO_REQUEST_PHONE_CAMERA);

					if (mRecordingStateController != null) {
						mRecordingStateController.completeChangingState();
					}

					if (listener != null && data != null) {
						listener.onSucceed(data);
					}
				}

				@Override
				public void onFailed(int error, String errorDescription) {
					Debug.b(TAG, "Fail - " + CommandId.PAUSE_RECORDING_VIDEO_REQUEST_PHONE_CAMERA + "-" + (errorDescription != null ? errorDescription : ""));

					if (mRecordingStateController != null) {
						mRecordingStateController.cancelChangingState();
					}

					if (listener != null) {
						listener.onFailed(ErrorCode.convertFrom(error), errorDescription);
					}
				}
			}, RecordingOperation.PAUSE));
		} catch (IllegalStateException e) {
			if(listener != null) {
				listener.onFailed(ErrorCode.STATE_IMPROPER, e.getMessage());
			}
		}
	}

	/**
	 * Mirror of pauseRecording: allowed only from PAUSED, it requests RECORDING and sends
	 * RESUME_RECORDING with RecordingOperation.RESUME.
	 */
	public void resumeRecording(final ResponseListener<Void> listener) {
		RecordingState currentState = mStateManager.e();

		if (currentState != RecordingState.PAUSED) {
			if (listener != null) {
				listener.onFailed(ErrorCode.STATE_IMPROPER, "RecordingState = " + currentState);
			}

			return;
		}

		try {
			mRecordingStateController = mStateManager.b(RecordingState.RECORDING);

			mConnectionManager.sendMessage(mCommandFactory.createCommand(CommandId.RESUME_RECORDING_VIDEO_REQUEST_PHONE_CAMERA, new CommandListener<Void>() {
				@Override
				public void onDataReceived(Void data) {
					Debug.a(TAG, "Success - " + CommandId.RESUME_RECORDING_VIDEO_REQUEST_PHONE_CAMERA);

					if (mRecordingStateController != null) {
						mRecordingStateController.completeChangingState();
					}

					if (listener != null) {
						listener.onSucceed(data);
					}
				}

				@Override
				public void onFailed(int error, String errorDescription) {
					Debug.b(TAG, "Fail - " + CommandId.RESUME_RECORDING_VIDEO_REQUEST_PHONE_CAMERA + "-" + (errorDescription != null ? errorDescription : ""));

					if (mRecordingStateController != null) {
						mRecordingStateController.cancelChangingState();
					}

					if (listener != null) {
						listener.onFailed(ErrorCode.convertFrom(error), errorDescription);
					}
				}
			}, RecordingOperation.RESUME));
		} catch (IllegalStateException e) {
			if(listener != null) {
				listener.onFailed(ErrorCode.STATE_IMPROPER, e.getMessage());
			}
		}
	}

	/**
	 * Any recording state other than IDLE may stop, including PAUSED.
	 */
	public void stopRecording(final ResponseListener<Integer> listener) {
		RecordingState currentState = mStateManager.e();

		if (currentState == RecordingState.IDLE) {
			if (listener != null) {
				listener.onFailed(ErrorCode.STATE_IMPROPER, "RecordingState = " + currentState);
			}

			return;
		}

		try {
			mRecordingStateController = mStateManager.b(RecordingState.IDLE);

			// The stop command follows the current shooting state: TIME_LAPSE stops a time lapse,
			// and anything else stops video, the same rule startRecording uses to choose what to
			// start.
			CommandId commandId = CommandId.STOP_RECORDING_VIDEO_REQUEST_PHONE_CAMERA;

			if (mStateManager.a() == ShootingState.TIME_LAPSE) {
				commandId = CommandId.STOP_TIME_LAPSE_REQUEST_PHONE_CAMERA;
			}

			mConnectionManager.sendMessage(mCommandFactory.createCommand(commandId, new CommandListener<RecordingResult>() {
				@Override
				public void onDataReceived(RecordingResult data) {
					if (mRecordingStateController != null) {
						mRecordingStateController.completeChangingState();
					}

					if (listener != null && data != null) {
						listener.onSucceed(data.a());
					}
				}

				@Override
				public void onFailed(int error, String errorDescription) {
					if (mRecordingStateController != null) {
						mRecordingStateController.cancelChangingState();
					}

					if (listener != null) {
						listener.onFailed(ErrorCode.convertFrom(error), errorDescription);
					}
				}
			}));
		} catch (IllegalStateException e) {
			if(listener != null) {
				listener.onFailed(ErrorCode.STATE_IMPROPER, e.getMessage());
			}
		}
	}

	/**
	 * Countdown driven by mTimerHandler. Each call reports the remaining count, then posts itself
	 * with the count minus one after INTERVAL_OF_TIMER_COUNT seconds. At zero it clears
	 * mCurrentTimerTask and runs doCommand; for example, 2 reports 2, one second later reports 1,
	 * and one second after that runs the command.
	 */
	final void processTimerTask(final TimerResponseListener<Integer> listener, final int timer, final Runnable doCommand) {
		// A set cancel flag stops the chain here, even for a tick that has already left the queue.
		if (mIsTimerTaskCanceled) {
			return;
		}

		// Zero is never passed to the listener, so the reported counts run from the timer value
		// down to 1.
		if (timer == 0) {
			mCurrentTimerTask = null;
			doCommand.run();
			return;
		}

		if (listener != null) {
			listener.onTimerCountChanged(timer);
		}

		// Kept in mCurrentTimerTask so the cancel methods can remove the latest posted tick.
		mCurrentTimerTask = new Runnable() {
			@Override
			public void run() {
				processTimerTask(listener, timer - 1, doCommand);
			}
		};
		mTimerHandler.postDelayed(mCurrentTimerTask, 1000 * INTERVAL_OF_TIMER_COUNT); // 1s
	}
}
