/*
 * Receives the GATT events for ConnectService and runs its connection sequence, reading and
 * writing the service's fields directly. After the link and service discovery it reads the
 * system-info characteristics, and the firmware revision among them selects the version and the
 * shared key. It then reads and answers the device's token, validates a password if needed, syncs
 * the time, and queries connectable mode and capabilities. Next it reads every slot and builds
 * frames, then reads triggers, the broadcast rate and sensor settings as the version and features
 * require. Each reply cancels its step's timeout, reports the new status and starts the next step.
 * Outside the sequence, replies and acknowledgments go to the connection handler's listener and
 * operation callbacks.
 */
package com.melrelix.beaconplus.sdk;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.melrelix.beaconplus.sdk.Utils.AESTools;
import com.melrelix.beaconplus.sdk.Utils.FrameUtils;
import com.melrelix.beaconplus.sdk.Utils.LogUtils;
import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.constants.Constants;
import com.melrelix.beaconplus.sdk.enums.ConnectState;
import com.melrelix.beaconplus.sdk.enums.Connectable;
import com.melrelix.beaconplus.sdk.enums.ConnectionStatus;
import com.melrelix.beaconplus.sdk.enums.FrameType;
import com.melrelix.beaconplus.sdk.enums.TriggerType;
import com.melrelix.beaconplus.sdk.enums.Version;
import com.melrelix.beaconplus.sdk.exception.MTException;
import com.melrelix.beaconplus.sdk.frames.APFrame;
import com.melrelix.beaconplus.sdk.frames.AccFrame;
import com.melrelix.beaconplus.sdk.frames.AltBeaconFrame;
import com.melrelix.beaconplus.sdk.frames.AutoclaveCyclesFrame;
import com.melrelix.beaconplus.sdk.frames.DeviceInfoFrame;
import com.melrelix.beaconplus.sdk.frames.ForceFrame;
import com.melrelix.beaconplus.sdk.frames.GInfoFrame;
import com.melrelix.beaconplus.sdk.frames.HTFrame;
import com.melrelix.beaconplus.sdk.frames.IBeaconFrame;
import com.melrelix.beaconplus.sdk.frames.LeakageFrame;
import com.melrelix.beaconplus.sdk.frames.LightFrame;
import com.melrelix.beaconplus.sdk.frames.LineBeaconFrame;
import com.melrelix.beaconplus.sdk.frames.MAGFrame;
import com.melrelix.beaconplus.sdk.frames.MinewFrame;
import com.melrelix.beaconplus.sdk.frames.PIRFrame;
import com.melrelix.beaconplus.sdk.frames.PhotosensitiveFrame;
import com.melrelix.beaconplus.sdk.frames.SixAxisFrame;
import com.melrelix.beaconplus.sdk.frames.TamperProofFrame;
import com.melrelix.beaconplus.sdk.frames.TemperatureFrame;
import com.melrelix.beaconplus.sdk.frames.TlmFrame;
import com.melrelix.beaconplus.sdk.frames.TvocFrame;
import com.melrelix.beaconplus.sdk.frames.UidFrame;
import com.melrelix.beaconplus.sdk.frames.UrlFrame;
import com.melrelix.beaconplus.sdk.frames.VibrationFrame;
import com.melrelix.beaconplus.sdk.interfaces.GetPasswordListener;
import com.melrelix.beaconplus.sdk.interfaces.MTCOperationCallback;
import com.melrelix.beaconplus.sdk.interfaces.MtConnectionHandlerListener;
import com.melrelix.beaconplus.sdk.model.Trigger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class GattCallback implements BleGattListener {
	/**
	 * The owning service. Every state field, timeout task and helper used here is reached through
	 * it, so both classes share connectState and the step timeouts.
	 */
	final ConnectService service;

	GattCallback(ConnectService service) {
		this.service = service;
	}

	/**
	 * Guards every slotData store. It is false while slotData is unallocated, before any
	 * active-slot write has set curSlot, or when curSlot falls outside the rows that readSlotData
	 * allocated.
	 */
	private boolean isCurSlotInRange() {
		return service.slotData != null && service.curSlot != null
				&& service.curSlot >= 0 && service.curSlot < service.slotData.length;
	}

	/**
	 * Handling is delayed 200 ms on the main thread and runs under the ConnectService class lock.
	 * Any state change cancels the connect timeout first.
	 */
	@Override
	public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
		service.mainHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				LogUtils.e("ConnectService", "onConnectStateChange status = " + status + ",newState=" + newState);
				synchronized (ConnectService.class) {
					service.mainHandler.removeCallbacks(service.connectTimeoutTask);
					if (status == BluetoothGatt.GATT_SUCCESS) {
						if (newState == BluetoothProfile.STATE_CONNECTED) {
							// The connect is accepted from idle, stateConnecting or a negative end
							// state. A connected event during later steps is ignored, so discovery
							// runs once per attempt.
							if (service.connectState <= service.stateConnecting) {
								service.connectState = service.stateConnected;
								if (service.connectionListener != null)
									service.connectionListener.onUpdateConnectionStatus(ConnectionStatus.CONNECTED, null);
								gatt.discoverServices();
							}
						} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
							// A clean disconnect is reported as DISCONNECTED, and any non-success
							// status as a connect failure.
							service.handleConnectException(gatt, false);
						}
					} else {
						service.handleConnectException(gatt, true);
					}
				}
			}
		}, 200);

	}

	/**
	 * Both the system-info and the communication services are required. Notifications are enabled
	 * on the communication characteristic so that encrypted replies arrive in
	 * onCharacteristicChanged. Every system-info characteristic is then read, and the firmware
	 * read among them starts device validation.
	 */
	@Override
	public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
		LogUtils.e("ConnectService", "onServiceDiscover");
		service.mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (status == BluetoothGatt.GATT_SUCCESS) {
					List<BluetoothGattService> services = gatt.getServices();
					if (services == null) {
						service.handleConnectFailed(gatt.getDevice().getAddress());
						service.bleManager.disconnect(gatt.getDevice().getAddress());
						return;
					}
					service.otaManager = TeLinkOTAManager.getInstance();
					int count = 0;
					for (BluetoothGattService bluetoothGattService : services) {
						UUID uuid = bluetoothGattService.getUuid();
						if (uuid.equals(Constants.SYSINFO_SERVICE_UUID)) {
							count++;
						}
						if (uuid.equals(Constants.COMMUI_SERVICE_UUID)) {
							count++;
						}
					}
					if (count != 2) {
						service.handleConnectFailed(gatt.getDevice().getAddress());
						service.bleManager.disconnect(gatt.getDevice().getAddress());
						return;
					}
					BluetoothGattService commuiService = gatt.getService(Constants.COMMUI_SERVICE_UUID);
					BluetoothGattCharacteristic characteristic = commuiService.getCharacteristic(Constants.COMMUI_CHARACTER_UUID);
					if (characteristic != null) {
						LogUtils.e("ConnectService", "STATE_CONNECTED 5 setCharacteristicNotification");
						gatt.setCharacteristicNotification(characteristic, true);

						BluetoothGattDescriptor descriptor = characteristic.getDescriptor(Constants.CCCD);
						if (descriptor != null) {
							// setCharacteristicNotification only changes the local stack; the CCCD
							// write through the manager is what turns notifications on at the
							// device.
							descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
							service.bleManager.writeDescriptor(gatt.getDevice().getAddress(), Constants.COMMUI_SERVICE_UUID, Constants.COMMUI_CHARACTER_UUID, Constants.CCCD, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
						}
						BluetoothGattService sysInfoService = gatt.getService(Constants.SYSINFO_SERVICE_UUID);
						if (sysInfoService != null) {
							service.connectState = service.stateReadingInfo;
							if (service.connectionListener != null)
								service.connectionListener.onUpdateConnectionStatus(ConnectionStatus.READINGINFO, null);
							// Among the info reads, only the manufacturer one cancels this
							// timeout.
							service.mainHandler.postDelayed(service.readInfoTimeoutTask, service.readInfoTimeout);
							List<BluetoothGattCharacteristic> characteristics = sysInfoService.getCharacteristics();
							for (BluetoothGattCharacteristic c : characteristics) {
								service.bleManager.readCharacteristic(gatt.getDevice().getAddress(), Constants.SYSINFO_SERVICE_UUID, c.getUuid());
							}
						} else {
							LogUtils.e("tag", "sysInfo null");
						}
					} else {
						service.handleConnectFailed(gatt.getDevice().getAddress());
						service.bleManager.disconnect(gatt.getDevice().getAddress());
					}
				}
			}
		});
	}

	/**
	 * Handles encrypted notifications on the communication characteristic. It decrypts with the
	 * session key, takes the command code from byte 2 and advances the sequence for the codes
	 * below. Whatever the code, each reply of at least three bytes is then forwarded to the
	 * connection handler listener when one is set.
	 */
	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		byte[] readData = characteristic.getValue();
		LogUtils.e("mira_ChangedCharacteristic", Arrays.toString(readData));
		byte[] key = service.peripheral.mMTConnectionHandler.getAesKey();
		byte[] decrypt = new byte[0];
		try {
			// If decryption throws, decrypt stays empty and the length check below drops the
			// reply.
			decrypt = AESTools.decrypt(key, readData);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (decrypt == null || decrypt.length < 3) {
			return;
		}
		byte cmd = decrypt[2];
		switch (cmd) {
			case 10:
				if (decrypt.length < 4) {
					break;
				}
				// Reply to the command 10 time sync; the next step is the connectable query,
				// command 22.
				service.mainHandler.removeCallbacks(service.syncTimeTimeoutTask);
				byte syncResult = decrypt[3];
				if (service.connectionListener != null)
					service.connectionListener.onUpdateConnectionStatus(ConnectionStatus.READINGCONNECTABLE, null);
				service.connectState = service.stateReadConnectable;
				service.mainHandler.postDelayed(service.connectableTimeoutTask, service.connectableTimeout);
				LogUtils.e("读取可连接模式");
				service.requestConnectable();
				break;
			// Password result, where 0 means accepted. In statePasswordValidate this is the connect sequence's
			// password step. In any other state it answers a later operation, whose callback is
			// taken from the connection handler.
			case 19:
				if (decrypt.length < 4) {
					break;
				}
				service.mainHandler.removeCallbacks(service.passwordTimeoutTask);
				if (decrypt[3] == 0) {
					if (service.connectState == service.statePasswordValidate) {
						if (service.connectionListener != null)
							service.connectionListener.onUpdateConnectionStatus(ConnectionStatus.SYNCHRONIZINGTIME, null);
						service.connectState = service.stateSyncTime;
						service.mainHandler.postDelayed(service.syncTimeTimeoutTask, service.syncTimeTimeout);
						// Seconds since the Unix epoch, truncated to int, sent through the same
						// command 10 that the no-password path uses.
						int curTime = (int) (System.currentTimeMillis() / 1000);
						service.sendSetTriggerCommand(Tools.intToBytes(curTime));
					} else {
						MTCOperationCallback callback = service.peripheral.mMTConnectionHandler.takeOperationCallback();
						if (callback != null) {
							callback.onOperation(true, null);
						}
					}
				} else {
					if (service.connectState == service.statePasswordValidate) {
						if (service.connectionListener != null)
							service.connectionListener.onError(new MTException(62003L, "Failed"));
					} else {
						MTCOperationCallback callback = service.peripheral.mMTConnectionHandler.takeOperationCallback();
						if (callback != null) {
							callback.onOperation(false, new MTException(62009L, "Failed"));
						}
					}
				}
				break;
			case 22:
				service.mainHandler.removeCallbacks(service.connectableTimeoutTask);
				LogUtils.e("查询广播模式结果1 " + Arrays.toString(decrypt));
				boolean connectable = false;
				// Scans the reply in pairs from index 4, testing the first byte of each pair while
				// a following byte exists. A 0 or 6 in any slot marks the device connectable; for
				// example, bytes 4 to 7 of 2, x, 6, y give true at index 6.
				for (int i = 4; i < decrypt.length - 1; i += 2) {
					LogUtils.e("每个通道的值 " + decrypt[i]);
					if (decrypt[i] == 0 || decrypt[i] == 6) {
						connectable = true;
						break;
					}
				}
				service.isConnectable = connectable;
				// The sequence only advances from stateReadConnectable, so a later reply to the same command
				// just updates isConnectable.
				if (service.connectState == service.stateReadConnectable) {
					service.connectState = service.stateReadFeature;
					if (service.connectionListener != null)
						service.connectionListener.onUpdateConnectionStatus(ConnectionStatus.READINGFEATURE, null);
					service.mainHandler.postDelayed(service.featureTimeoutTask, service.featureTimeout);
					service.readSystemInfo(gatt);
				}
				break;
			case 24:
				if (decrypt.length < 9) {
					break;
				}
				service.mainHandler.removeCallbacks(service.triggersTimeoutTask);
				// Needs at least 9 bytes: byte 3 is the slot, byte 4 the trigger code and bytes 5
				// to 8 the condition.
				Trigger trigger = new Trigger();
				trigger.setCurSlot(decrypt[3]);
				TriggerType type;
				// Codes outside -1 to 19 leave the trigger type unset.
				switch (decrypt[4]) {
					case -1:
						type = TriggerType.TRIGGER_SRC_NONE;
						trigger.setTriggerType(type);
						break;
					case 0:
						type = TriggerType.MOTION_DETECT;
						trigger.setTriggerType(type);
						break;
					case 1:
						type = TriggerType.TEMPERATURE_ABOVE_ALARM;
						trigger.setTriggerType(type);
						break;
					case 2:
						type = TriggerType.TEMPERATURE_BELOW_ALARM;
						trigger.setTriggerType(type);
						break;
					case 3:
						type = TriggerType.HUMIDITY_ABOVE_ALRM;
						trigger.setTriggerType(type);
						break;
					case 4:
						type = TriggerType.HUMIDITY_BELOW_ALRM;
						trigger.setTriggerType(type);
						break;
					case 5:
						type = TriggerType.LIGHT_ABOVE_ALRM;
						trigger.setTriggerType(type);
						break;
					case 6:
						type = TriggerType.BTN_PUSH_EVT;
						trigger.setTriggerType(type);
						break;
					case 7:
						type = TriggerType.BTN_RELEASE_EVT;
						trigger.setTriggerType(type);
						break;
					case 8:
						type = TriggerType.BTN_STAP_EVT;
						trigger.setTriggerType(type);
						break;
					case 9:
						type = TriggerType.BTN_DTAP_EVT;
						trigger.setTriggerType(type);
						break;
					case 10:
						type = TriggerType.BTN_TTAP_EVT;
						trigger.setTriggerType(type);
						break;
					case 11:
						type = TriggerType.LIGHT_BELOW_ALARM;
						trigger.setTriggerType(type);
						break;
					case 12:
						type = TriggerType.FORCE_ABOVE_ALRM;
						trigger.setTriggerType(type);
						break;
					case 13:
						type = TriggerType.FORCE_BELOW_ALRM;
						trigger.setTriggerType(type);
						break;
					case 14:
						type = TriggerType.PIR_DETECT;
						trigger.setTriggerType(type);
						break;
					case 15:
						type = TriggerType.TVOC_ABOVE_ALARM;
						trigger.setTriggerType(type);
						break;
					case 16:
						type = TriggerType.TVOC_BELOW_ALARM;
						trigger.setTriggerType(type);
						break;
					case 17:
						type = TriggerType.VIBRATION_DETECT;
						trigger.setTriggerType(type);
						break;
					case 18:
						type = TriggerType.LEAKAGE_ALARM;
						trigger.setTriggerType(type);
						break;
					case 19:
						type = TriggerType.TEMPERATURE_RECOVER;
						trigger.setTriggerType(type);
						break;
				}

				int condition = Tools.bytesToInt(Arrays.copyOfRange(decrypt, 5, 9));
				trigger.setCondition(condition);
				LogUtils.e("condition", "slot" + decrypt[3] + "condition=" + condition);

				// Newer firmware appends the advertising interval, TX power and advertising mode;
				// the length test makes sure index 12 exists.
				if (service.peripheral.mMTConnectionHandler.mTConnectionFeature.getVersion().getValue() > Version.VERSION2_0_0.getValue() && decrypt.length > 12) {
					byte[] rawAdvInterval = new byte[2];
					rawAdvInterval[0] = decrypt[9];
					rawAdvInterval[1] = decrypt[10];
					// The interval is little-endian: bytes 9 and 10 of 0xE8 and 0x03 give 1000.
					short advInterval = (short) (rawAdvInterval[0] & 0xff | (rawAdvInterval[1] & 0xff) << 8);
					trigger.setAdvInterval(advInterval);
					byte radioTxpower = decrypt[11];
					trigger.setRadioTxpower(radioTxpower);
					boolean alwaysAdvertising;
					if (decrypt[12] == 0) {
						alwaysAdvertising = true;
					} else {
						alwaysAdvertising = false;
					}
					trigger.setAlwaysAdvertising(alwaysAdvertising);
				}
				service.peripheral.mMTConnectionHandler.triggers.add(trigger);
				// The reply for the last slot index ends the trigger step; with 4 slots, slot 3
				// gives 3 + 1 == 4. Only VERSION2_5_X adds the command 66 broadcast-rate read
				// before the sensor step.
				if (decrypt[3] + 1 == service.peripheral.mMTConnectionHandler.mTConnectionFeature.getSlotAtitude()) {
					if (service.peripheral.mMTConnectionHandler.mTConnectionFeature.getVersion() == Version.VERSION2_5_X) {
						LogUtils.e("读取设备广播速率");
						service.requestBroadcastRate();
					} else {
						if (service.connectionListener != null)
							service.connectionListener.onUpdateConnectionStatus(ConnectionStatus.READINGSENSORS, null);
						service.connectState = service.stateReadSensors;
						service.mainHandler.postDelayed(service.sensorsTimeoutTask, service.sensorsTimeout);
						LogUtils.e("读取传感器数据1");
						service.readSensors();
					}
				}
				break;
			case 28:
				// A second byte of 3 selects the two-byte layout and 4 the three-byte layout; each
				// branch checks the length its indices need.
				if (decrypt[1] == 3 && decrypt.length > 4) {
					service.addTriggers(decrypt[3], decrypt[4]);
				} else if (decrypt[1] == 4 && decrypt.length > 5) {
					service.addTriggersFromData(decrypt[3], decrypt[4], decrypt[5]);
				}
				break;
			case 41:
				if (decrypt.length > 4) {
					service.handleLineBeaconData(decrypt);
				}
				break;
			// Reply to the time-zone command sent by readSensors; it completes the whole sequence.
			case 58:
				service.notifyCompleted();
				service.hasSensorSlot = false;
				LogUtils.e("设置传感器时区 完毕");
				break;
			case 66:
				if (decrypt.length < 4) {
					break;
				}
				// The rate byte's binary form is padded to six digits and reversed so that
				// character i is bit i, the rate of slot i. For example, 5 gives "101", padded
				// "000101", reversed "101000", so slots 0 and 2 get rate 1 and slot 1 gets 0. A
				// negative byte gives 32 digits and still maps bit i to index i.
				service.peripheral.mMTConnectionHandler.broadCastRate = decrypt[3];
				String binary = Integer.toBinaryString(decrypt[3]);
				if (binary.length() < 6) {
					int num = 6 - binary.length();
					String zeros = "";
					for (int i = 0; i < num; i++) {
						zeros = zeros + "0";
					}
					binary = zeros + binary;
				}
				StringBuffer stringBuffer = new StringBuffer(binary);
				String reverse = stringBuffer.reverse().toString();
				LogUtils.e("设备广播速率 " + decrypt[3] + "，通道长度：" + binary.length());
				List<MinewFrame> allFrames = service.peripheral.mMTConnectionHandler.allFrames;
				for (int i = 0; i < allFrames.size(); i++) {
					MinewFrame frame = allFrames.get(i);
					int curSlot = frame.getCurSlot();
					// A frame whose slot falls outside the string keeps its rate.
					if (curSlot < 0 || curSlot >= reverse.length()) {
						continue;
					}
					int rate = Integer.parseInt(reverse.substring(curSlot, curSlot + 1));
					LogUtils.e("设备广播速率 通道：" + curSlot + " 速率：" + rate + " " + frame.getFrameType().name());
					frame.setBroadcastRate(rate);
				}
				if (service.connectionListener != null)
					service.connectionListener.onUpdateConnectionStatus(ConnectionStatus.READINGSENSORS, null);
				service.connectState = service.stateReadSensors;
				service.mainHandler.postDelayed(service.sensorsTimeoutTask, service.sensorsTimeout);
				LogUtils.e("读取传感器数据2");
				service.readSensors();
				break;
		}
		// Replies that drove the sequence above are forwarded here as well.
		MtConnectionHandlerListener connectionHandlerListener = service.peripheral.mMTConnectionHandler.getConnectionListener();
		if (connectionHandlerListener != null) {
			LogUtils.e(Tools.bytesToHexString(decrypt));//返回数据
			connectionHandlerListener.onReceiveData(decrypt);
		}
	}

	@Override
	public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
	}

	/**
	 * Write acknowledgments. OTA-characteristic writes go to the OTA manager when the device's
	 * software string matches the constant checked below, and handling stops there. Communication
	 * writes drive device validation or report to the handler listener, and active-slot writes
	 * record curSlot for the slot reads.
	 */
	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		LogUtils.e("ConnectService", "onCharacterWrite " + Arrays.toString(characteristic.getValue()) + " status " + status + " " + Thread.currentThread().getName());
		if (characteristic.getUuid().equals(Constants.OTA_CHARACTERISTIC_UUID)) {
			String softwareValue = service.peripheral.mMTConnectionHandler.systeminfos.get(Constants.software);
			// Only on a match; other OTA-characteristic writes fall through to the general
			// handling below.
			if (Constants.software_telink.equals(softwareValue)) {
				service.otaManager.cancelCommandTimeoutTask();
				if (status == BluetoothGatt.GATT_SUCCESS) {
					service.otaManager.commandSuccess(null);
				} else {
					service.otaManager.commandError("write characteristic fail");
				}
				service.otaManager.commandCompleted();
				return;
			}
		}

		if (status == BluetoothGatt.GATT_SUCCESS) {
			if (characteristic.getUuid().equals(Constants.COMMUI_CHARACTER_UUID)) {
				// In stateDeviceValidate this write is the token sent by sendToken, and its success completes
				// device validation. The gatt is stored here because sendEncrypted and every later
				// command depend on it.
				if (service.connectState == service.stateDeviceValidate) {
					service.mainHandler.removeCallbacks(service.validateTimeoutTask);
					service.peripheral.mMTConnectionHandler.setGatt(gatt);
					// Captured now so the password callback encrypts with the key in place at
					// validation, even if that callback runs later.
					final byte[] aesKey = service.peripheral.mMTConnectionHandler.getAesKey();
					service.peripheral.mMTConnectionHandler.setConnectState(ConnectState.ConnectionStateConnected);
					int curTime = (int) (System.currentTimeMillis() / 1000);
					// Only VERSIONBASE goes straight to the time sync without the password check;
					// UNDEFIND means no firmware version was parsed and ends the attempt.
					switch (service.version) {
						case VERSIONBASE:
							if (service.connectionListener != null)
								service.connectionListener.onUpdateConnectionStatus(ConnectionStatus.SYNCHRONIZINGTIME, null);
							service.connectState = service.stateSyncTime;
							service.mainHandler.postDelayed(service.syncTimeTimeoutTask, service.syncTimeTimeout);
							service.sendSetTriggerCommand(Tools.intToBytes(curTime));
							break;
						case VERSION0_9_8:
						case VERSION0_9_9:
						case VERSION2_0_0:
						case VERSION2_5_X:
						case VERSION2_2_60:
						case VERSION2_NEW:
						case VERSIONMAX:
							if (service.needsPassword) {
								// The timeout is armed even without a listener, but
								// statePasswordValidate is set only when a listener exists.
								service.mainHandler.postDelayed(service.passwordTimeoutTask, service.passwordTimeout);
								if (service.connectionListener != null) {
									service.connectState = service.statePasswordValidate;
									service.connectionListener.onUpdateConnectionStatus(ConnectionStatus.PASSWORDVALIDATING, new GetPasswordListener() {
										@Override
										public void getPassword(String pwd) {
											// The trimmed password, in the platform default
											// charset, is sent as command 19 with the captured
											// key. The case 19 reply continues to the time sync or
											// reports error 62003. An encryption exception drops
											// the write without a report.
											byte[] pwdBytes = pwd.trim().getBytes();
											byte[] data = Tools.getWriteData((byte) 19, pwdBytes);
											try {
												byte[] encryptedData = AESTools.encrypt(aesKey, data);
												service.bleManager.writeCharacteristic(gatt.getDevice().getAddress(), Constants.COMMUI_SERVICE_UUID, Constants.COMMUI_CHARACTER_UUID, encryptedData);
											} catch (Exception e) {
											}

										}
									});
								}
							} else {
								if (service.connectionListener != null)
									service.connectionListener.onUpdateConnectionStatus(ConnectionStatus.SYNCHRONIZINGTIME, null);
								service.connectState = service.stateSyncTime;
								service.mainHandler.postDelayed(service.syncTimeTimeoutTask, service.syncTimeTimeout);
								service.sendSetTriggerCommand(Tools.intToBytes(curTime));
							}
							break;
						case UNDEFIND://没有版本号 disconnect
							service.handleConnectFailed(gatt.getDevice().getAddress());
							service.bleManager.disconnect(gatt.getDevice().getAddress());
							break;
					}
				} else if (service.connectState == service.stateReadSensors) {
					// In the sensor step the acknowledged write is the time-zone command; its
					// command 58 reply, not this acknowledgment, completes the sequence.
					LogUtils.e("STATE_READINGSENSORS 这一步什么事都没做");
				} else {
					// Outside the validation and sensor steps, each acknowledged communication
					// write reports success to the handler listener.
					MtConnectionHandlerListener connectionHandlerListener = service.peripheral.mMTConnectionHandler.getConnectionListener();
					if (connectionHandlerListener != null) {
						connectionHandlerListener.onWriteData(true);
					}
				}
			} else if (characteristic.getUuid().equals(GattUuids.ACTIVE_SLOT_CHARACTER_UUID)) {
				// The written value is the slot index, read back here as an unsigned byte; the
				// reads that readSlotData queues after it are stored under this index.
				service.curSlot = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
			} else if (characteristic.getUuid().equals(GattUuids.ADV_SLOT_DATA_CHARACTER_UUID)) {

			} else if (characteristic.getUuid().equals(GattUuids.ADV_INTERVAL_CHARACTER_UUID)) {

			} else if (characteristic.getUuid().equals(GattUuids.COMMAND_CHARACTER_UUID)) {
				// An acknowledged command-characteristic write completes the pending operation
				// callback with success.
				MTCOperationCallback callback = service.peripheral.mMTConnectionHandler.takeOperationCallback();
				if (callback != null) {
					callback.onOperation(true, null);
				}
			}
		} else {
			LogUtils.e("mira_WriteCharacteristic 断开连接 1");
			// Failed writes are reported only in stateCompleted; earlier in the sequence the step
			// timeouts handle them.
			if (service.connectState == service.stateCompleted) {
				if (characteristic.getUuid().equals(Constants.COMMUI_CHARACTER_UUID)) {
					MtConnectionHandlerListener connectionHandlerListener = service.peripheral.mMTConnectionHandler.getConnectionListener();
					if (connectionHandlerListener != null) {
						LogUtils.e("mira_WriteCharacteristic 断开连接 2");
						connectionHandlerListener.onWriteData(false);
					}
				} else if (characteristic.getUuid().equals(GattUuids.COMMAND_CHARACTER_UUID)) {
					MTCOperationCallback callback = service.peripheral.mMTConnectionHandler.takeOperationCallback();
					if (callback != null) {
						LogUtils.e("mira_WriteCharacteristic 断开连接 3");
						callback.onOperation(false, new MTException(62009L, "Failed"));
					}
				}
			}
		}
	}

	/**
	 * Read results. OTA reads are routed like OTA writes, and the communication characteristic
	 * carries the device's validation token. System-info characteristics fill systeminfos, with
	 * the firmware one choosing the version and shared key. The capabilities read starts frame
	 * reading, and the four slot characteristics fill slotData, where the last slot's advertising
	 * data builds the frames.
	 */
	@Override
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		byte[] value = characteristic.getValue();
		LogUtils.e("mira_ReadCharacteristic" + Arrays.toString(value) + " status " + status + " " + Thread.currentThread().getName());
		if (value != null && value.length > 0) {
			LogUtils.e(characteristic.getUuid().toString(), Tools.bytesToHexString(value));
		}

		if (characteristic.getUuid().equals(Constants.OTA_CHARACTERISTIC_UUID)) {
			String softwareValue = service.peripheral.mMTConnectionHandler.systeminfos.get(Constants.software);
			if (Constants.software_telink.equals(softwareValue)) {
				service.otaManager.cancelCommandTimeoutTask();

				if (status == BluetoothGatt.GATT_SUCCESS) {
					byte[] bytes = characteristic.getValue();
					service.otaManager.commandSuccess(bytes);
				} else {
					service.otaManager.commandError("read characteristic failed");
				}
				service.otaManager.commandCompleted();
				return;
			}
		}

		if (characteristic.getUuid().equals(Constants.COMMUI_CHARACTER_UUID)) {
			try {
				byte[] data = characteristic.getValue();
				// Decrypted with the shared key rather than the session key, because the session
				// key comes from this reply.
				byte[] decrypt = AESTools.decrypt(Constants.sKeyDataBytes, data);
				// Bytes 0 to 5 must equal the device address and bytes 6 to 13 become the key
				// tail. Any exception while parsing, including a read past the end, is caught
				// below and ends the attempt as failed.
				if (decrypt.length < 14) {
					service.handleConnectFailed(gatt.getDevice().getAddress());
					service.bleManager.disconnect(gatt.getDevice().getAddress());
					return;
				}
				byte[] tokenTail = Arrays.copyOfRange(decrypt, 6, 14);
				String hexString = Tools.bytesToHexString(decrypt);
				// Compares the first 12 hex characters (6 bytes) with the address, lower-cased and
				// without colons.
				boolean validMac = gatt.getDevice().getAddress().toLowerCase().replaceAll(":", "").equals(hexString.substring(0, 12).toLowerCase());
				if (!validMac) {
					service.handleConnectFailed(gatt.getDevice().getAddress());
					service.bleManager.disconnect(gatt.getDevice().getAddress());
					return;
				}
				service.peripheral.mMTConnectionHandler.setAesKey(tokenTail);
				byte optsNeedPassword = decrypt[15];
				// When bit 0x10 of byte 15 is set, the device requires a password; this decides
				// the step after validation.
				if ((optsNeedPassword & 0x10) != 0) {//需要密码
					service.needsPassword = true;
				} else {
					service.needsPassword = false;
				}
				if (service.connectionListener != null)
					service.connectionListener.onUpdateConnectionStatus(ConnectionStatus.DEVICEVALIDATING, null);
				// The device gets a new token carrying a fresh random tail. The write
				// acknowledgment in stateDeviceValidate continues the sequence.
				service.sendToken(gatt);
			} catch (Exception e) {
				e.printStackTrace();
				service.handleConnectFailed(gatt.getDevice().getAddress());
				service.bleManager.disconnect(gatt.getDevice().getAddress());
			}
		} else {
			if (characteristic.getUuid().equals(Constants.MANUFACTURER_CHARACTER_UUID)) {
				service.mainHandler.removeCallbacks(service.readInfoTimeoutTask);
				service.peripheral.mMTConnectionHandler.systeminfos.put(Constants.manufacturer, characteristic.getStringValue(0));
			} else if (characteristic.getUuid().equals(Constants.MODLENUMBER_CHARACTER_UUID)) {
				service.peripheral.mMTConnectionHandler.systeminfos.put(Constants.modlenumber, characteristic.getStringValue(0));
			} else if (characteristic.getUuid().equals(Constants.SERIALNUMBER_CHARACTER_UUID)) {
				String serialnumber = characteristic.getStringValue(0);
				service.peripheral.mMTConnectionHandler.systeminfos.put(Constants.serialnumber, serialnumber);

				LogUtils.e("miramira", " Mac Address " + serialnumber);
			} else if (characteristic.getUuid().equals(Constants.HARDWARE_CHARACTER_UUID)) {
				service.peripheral.mMTConnectionHandler.systeminfos.put(Constants.hardware, characteristic.getStringValue(0));
			} else if (characteristic.getUuid().equals(Constants.FIRMWARE_CHARACTER_UUID)) {
				String firmware = characteristic.getStringValue(0);
				service.peripheral.mMTConnectionHandler.systeminfos.put(Constants.firmware, firmware);
				// Takes the first major.minor.patch run in the string. The branches are tested in
				// order and the first match wins, and each one also sets the shared key used by
				// the token exchange. For example, 2.5.3 gives VERSION2_5_X, 1.2.0 gives
				// VERSION0_9_9 because major is at most 1 and minor is below 3, and 2.3.0 matches
				// no branch and falls to VERSION2_2_60.
				Pattern pattern = Pattern.compile("[0-9]+\\.[0-9]+\\.[0-9]+");
				Matcher matcher = pattern.matcher(firmware);
				if (matcher.find()) {
					String group = matcher.group(0);
					LogUtils.e("data", group);
					String[] split = group.split("\\.");
					LogUtils.e("miramira", " ConnectServie version：" + split[0] + ", " + split[1] + ", " + split[2]);
					if (Integer.parseInt(split[0]) == 0 && Integer.parseInt(split[1]) <= 9 && Integer.parseInt(split[2]) <= 7) {
						service.version = Version.VERSIONBASE;
						// Constants.sKeyDataBytes is static, so this choice applies to every later
						// token exchange until another firmware read changes it.
						Constants.sKeyDataBytes = Constants.sKeyDataBytesV1;
					} else if (Integer.parseInt(split[0]) == 0 && Integer.parseInt(split[1]) == 9 && Integer.parseInt(split[2]) == 8) {
						service.version = Version.VERSION0_9_8;
						Constants.sKeyDataBytes = Constants.sKeyDataBytesV2;
					} else if (Integer.parseInt(split[0]) <= 1 && Integer.parseInt(split[1]) < 3) {
						service.version = Version.VERSION0_9_9;
						Constants.sKeyDataBytes = Constants.sKeyDataBytesV2;
					} else if (Integer.parseInt(split[0]) == 1 && Integer.parseInt(split[1]) <= 99) {
						service.version = Version.VERSION2_2_60;
						Constants.sKeyDataBytes = Constants.sKeyDataBytesV2;
					} else if (Integer.parseInt(split[0]) == 2 && Integer.parseInt(split[1]) <= 2 && Integer.parseInt(split[2]) < 60) {
						service.version = Version.VERSION2_0_0;
						Constants.sKeyDataBytes = Constants.sKeyDataBytesV2;
					} else if (Integer.parseInt(split[0]) == 2 && Integer.parseInt(split[1]) == 4 && Integer.parseInt(split[2]) >= 1) {
						service.version = Version.VERSION2_NEW;
						Constants.sKeyDataBytes = Constants.sKeyDataBytesV2;
					} else if (Integer.parseInt(split[0]) == 2 && Integer.parseInt(split[1]) == 5) {
						service.version = Version.VERSION2_5_X;
						Constants.sKeyDataBytes = Constants.sKeyDataBytesV2;
					} else {
						service.version = Version.VERSION2_2_60;
						Constants.sKeyDataBytes = Constants.sKeyDataBytesV2;
					}
				} else {
					// A string without an x.y.z run is treated as VERSIONBASE with the V1 key.
					service.version = Version.VERSIONBASE;
					Constants.sKeyDataBytes = Constants.sKeyDataBytesV1;
				}
				LogUtils.e("miramira", "mVersion：" + service.version.getValue());
				// Validation starts only from the firmware read, so the firmware characteristic
				// must be among those read after discovery for the sequence to continue.
				service.mainHandler.postDelayed(service.validateTimeoutTask, service.validateTimeout);
				service.mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// The state and the read are set in one main-thread task, so the token
						// reply is handled in stateDeviceValidate.
						service.connectState = service.stateDeviceValidate;
						service.bleManager.readCharacteristic(gatt.getDevice().getAddress(), Constants.COMMUI_SERVICE_UUID, Constants.COMMUI_CHARACTER_UUID);
					}
				});
			} else if (characteristic.getUuid().equals(Constants.SOFTWARE_CHARACTER_UUID)) {
				service.peripheral.mMTConnectionHandler.systeminfos.put(Constants.software, characteristic.getStringValue(0));
			} else if (characteristic.getUuid().equals(GattUuids.CAPABILITIES_CHARACTER_UUID)) {
				// Builds the connection feature from the password flag, the connectable flag, the
				// version and the raw capability bytes, and replaces the handler's feature with
				// it.
				service.mainHandler.removeCallbacks(service.featureTimeoutTask);
				MTConnectionFeature mtConnectionFeature = new MTConnectionFeature();
				mtConnectionFeature.setNeedPassword(service.needsPassword);
				mtConnectionFeature.setConnectable(service.isConnectable ? Connectable.CONNECTABLE_YES : Connectable.CONNECTABLE_NO);
				mtConnectionFeature.setVersion(service.version);
				value = characteristic.getValue();
				mtConnectionFeature.setFeatureData(value);
				service.peripheral.mMTConnectionHandler.mTConnectionFeature = mtConnectionFeature;
				// Command 28 is sent before the slot reads. Its reply fills supportTriggers, which
				// the frame step checks after the last slot, so the trigger step depends on that
				// reply arriving first.
				service.requestAdvertiseSettings();
				if (service.connectionListener != null)
					service.connectionListener.onUpdateConnectionStatus(ConnectionStatus.READINGFRAMES, null);
				service.connectState = service.stateReadFrames;
				service.mainHandler.postDelayed(service.framesTimeoutTask, service.framesTimeout);
				// readSlotData takes its slot count from the feature just stored, so it must
				// follow that assignment.
				service.readSlotData(gatt);
				if (service.peripheral != null && service.peripheral.mMTConnectionHandler != null) {
					service.peripheral.mMTConnectionHandler.queryDeviceName();
				}
			} else if (characteristic.getUuid().equals(GattUuids.RADIO_TX_POWER_CHARACTER_UUID)) {
				if (isCurSlotInRange()) {
					service.slotData[service.curSlot][0] = characteristic.getValue();
				}
			} else if (characteristic.getUuid().equals(GattUuids.ADV_TX_POWER_CHARACTER_UUID)) {
				if (isCurSlotInRange()) {
					service.slotData[service.curSlot][1] = characteristic.getValue();
				}
			} else if (characteristic.getUuid().equals(GattUuids.ADV_INTERVAL_CHARACTER_UUID)) {
				if (isCurSlotInRange()) {
					service.slotData[service.curSlot][2] = characteristic.getValue();
				}
			} else if (characteristic.getUuid().equals(GattUuids.ADV_SLOT_DATA_CHARACTER_UUID)) {
				if (!isCurSlotInRange()) {
					return;
				}
				// readSlotData queues this read last for each slot, so it is the one that ends a
				// slot's row.
				service.slotData[service.curSlot][3] = characteristic.getValue();
				service.slotCount = service.peripheral.mMTConnectionHandler.mTConnectionFeature.getSlotAtitude();
				LogUtils.e("ConnectService  mSlotAtitude " + service.slotCount + " mCurSlot " + service.curSlot);
				// Frames are built once, on the advertising data read for the last slot while in
				// stateReadFrames.
				if (service.curSlot == service.slotCount - 1 && service.connectState == service.stateReadFrames) {
					service.mainHandler.removeCallbacks(service.framesTimeoutTask);
					ArrayList<MinewFrame> frames = new ArrayList<>();
					byte[][] slotData;
					byte[] broadCastData;
					FrameType frameType;
					for (int i = 0; i < service.slotCount; i++) {
						slotData = service.slotData[i];
						broadCastData = slotData[3];
						// A slot whose type is unsupported, or whose advertising interval is 0,
						// becomes a placeholder frame, so it still keeps an entry; frame types
						// missing from the switch add no frame at all.
						frameType = FrameUtils.getConnectedFrameType(broadCastData);
						LogUtils.e("frameTypeValue " + frameType.getValue());
						if (!service.peripheral.mMTConnectionHandler.mTConnectionFeature.getSupportedSlots().contains(frameType)) {
							frameType = FrameType.FrameUnknown;
						}
						int advInterval = Tools.toInt(slotData[2]);
						if (advInterval == 0) {
							frameType = FrameType.FrameUnknown;
						}
						MinewFrame model;
						switch (frameType) {
							case FrameUID:
								UidFrame uidFrame = new UidFrame();
								model = uidFrame;
								model.setCurSlot(i);
								uidFrame.updateConnectionValue(slotData);
								frames.add(model);
								break;
							case FrameURL:
								UrlFrame urlFrame = new UrlFrame();
								model = urlFrame;
								model.setCurSlot(i);
								urlFrame.updateConnectionValue(slotData);
								frames.add(model);
								break;
							case FrameTLM:
								TlmFrame tlmFrame = new TlmFrame();
								model = tlmFrame;
								model.setCurSlot(i);
								tlmFrame.updateConnectionValue(slotData);
								frames.add(model);
								break;
							case FrameiBeacon:
								IBeaconFrame iBeaconFrame = new IBeaconFrame();
								model = iBeaconFrame;
								model.setCurSlot(i);
								iBeaconFrame.updateConnectionValue(slotData);
								frames.add(model);
								break;
							case FrameDeviceInfo:
								DeviceInfoFrame deviceFrame = new DeviceInfoFrame();
								model = deviceFrame;
								model.setCurSlot(i);
								deviceFrame.updateConnectionValue(slotData);
								frames.add(model);
								break;
							case FrameHTSensor:
								HTFrame htFrame = new HTFrame();
								model = htFrame;
								model.setCurSlot(i);
								htFrame.updateConnectionValue(slotData);
								frames.add(model);
								break;
							case FrameAccSensor:
								AccFrame accFrame = new AccFrame();
								model = accFrame;
								model.setCurSlot(i);
								accFrame.updateConnectionValue(slotData);
								frames.add(model);
								break;
							case FrameLightSensor:
								LightFrame lightFrame = new LightFrame();
								model = lightFrame;
								model.setCurSlot(i);
								lightFrame.updateConnectionValue(slotData);
								frames.add(model);
								break;
							case FrameForceSensor:
								ForceFrame forceFrame = new ForceFrame();
								model = forceFrame;
								model.setCurSlot(i);
								forceFrame.updateConnectionValue(slotData);
								frames.add(model);
								break;
							case FramePIRSensor:
								PIRFrame pirFrame = new PIRFrame();
								model = pirFrame;
								model.setCurSlot(i);
								pirFrame.updateConnectionValue(slotData);
								frames.add(model);
								break;
							case FramePhotoresistance:
								PhotosensitiveFrame photoFrame = new PhotosensitiveFrame();
								model = photoFrame;
								model.setCurSlot(i);
								photoFrame.updateConnectionValue(slotData);
								frames.add(model);
								break;
							// The placeholder carries FrameNone and its slot index, which lets
							// later steps such as the broadcast-rate step still address it.
							case FrameUnknown:
								model = new MinewFrame();
								model.setCurSlot(i);
								model.setFrameType(FrameType.FrameNone);
								frames.add(model);
								break;
							case FrameTVOCSensor:
								TvocFrame tvocFrame = new TvocFrame();
								model = tvocFrame;
								model.setCurSlot(i);
								tvocFrame.updateConnectionValue(slotData);
								frames.add(model);
								break;
							case FrameTempSensor:
								TemperatureFrame temperatureFrame = new TemperatureFrame();
								model = temperatureFrame;
								model.setCurSlot(i);
								temperatureFrame.updateConnectionValue(slotData);
								frames.add(model);
								break;
							case FrameSixAxis:
								SixAxisFrame sixAxisFrame = new SixAxisFrame();
								model = sixAxisFrame;
								model.setCurSlot(i);
								sixAxisFrame.updateConnectionValue(slotData);
								frames.add(model);
								break;
							case FrameMAG:
								MAGFrame magFrame = new MAGFrame();
								model = magFrame;
								model.setCurSlot(i);
								magFrame.updateConnectionValue(slotData);
								frames.add(model);
								break;
							case FrameAP:
								APFrame apFrame = new APFrame();
								model = apFrame;
								model.setCurSlot(i);
								apFrame.updateConnectionValue(slotData);
								frames.add(model);
								break;
							case FrameVibration:
								VibrationFrame vibrationFrame = new VibrationFrame();
								model = vibrationFrame;
								model.setCurSlot(i);
								vibrationFrame.updateConnectionValue(slotData);
								frames.add(model);
								break;
							// Marks the slot so the line-beacon reads run once the frames are
							// stored.
							case FrameLineBeacon:
								LineBeaconFrame lineBeaconFrame = new LineBeaconFrame();
								lineBeaconFrame.setCurSlot(i);
								lineBeaconFrame.updateConnectionValue(slotData);
								frames.add(lineBeaconFrame);
								service.hasLineBeaconSlot = true;
								break;
							case FrameTamperProof:
								TamperProofFrame tamperProofFrame = new TamperProofFrame();
								model = tamperProofFrame;
								model.setCurSlot(i);
								tamperProofFrame.updateConnectionValue(slotData);
								frames.add(model);
								break;
							case FrameAltBeacon:
								AltBeaconFrame altBeaconFrame = new AltBeaconFrame();
								model = altBeaconFrame;
								model.setCurSlot(i);
								altBeaconFrame.updateConnectionValue(slotData);
								frames.add(model);
								break;
							case FrameLeakage:
								LeakageFrame leakageFrame = new LeakageFrame();
								model = leakageFrame;
								model.setCurSlot(i);
								leakageFrame.updateConnectionValue(slotData);
								frames.add(model);
								break;
							case FrameGInfo:
								GInfoFrame ginfoFrame = new GInfoFrame();
								model = ginfoFrame;
								model.setCurSlot(i);
								ginfoFrame.updateConnectionValue(slotData);
								frames.add(model);
								break;
							case FrameAutoclaveCycles:
								AutoclaveCyclesFrame autoclaveCyclesFrame = new AutoclaveCyclesFrame();
								model = autoclaveCyclesFrame;
								model.setCurSlot(i);
								autoclaveCyclesFrame.updateConnectionValue(slotData);
								frames.add(model);
								break;
						}
					}
					// The new list replaces the one in the handler, which connect cleared earlier.
					service.peripheral.mMTConnectionHandler.allFrames = frames;
					// The line-beacon reads run alongside the trigger step, under their own
					// timeout and without changing connectState.
					if (service.hasLineBeaconSlot) {
						service.readLineBeaconSlots();
						service.hasLineBeaconSlot = false;
						LogUtils.e("readLineBeaconSlotData()");
					}
					// Firmware below 2.0.0, or a device with no supported trigger, completes here,
					// skipping the trigger, rate and sensor steps.
					if (service.version.getValue() >= Version.VERSION2_0_0.getValue()) {
						if (service.peripheral.mMTConnectionHandler.mTConnectionFeature.supportTriggers.size() > 0) {
							if (service.connectionListener != null)
								service.connectionListener.onUpdateConnectionStatus(ConnectionStatus.READINGTRIGGERS, null);
							service.connectState = service.stateReadTriggers;
							service.mainHandler.postDelayed(service.triggersTimeoutTask, service.triggersTimeout);
							LogUtils.e("读取触发器 readTriggers()");
							service.readTriggers();
						} else {
							//Completed
							if (service.connectionListener != null)
								service.connectionListener.onUpdateConnectionStatus(ConnectionStatus.COMPLETED, null);
							service.connectState = service.stateCompleted;
							LogUtils.e("state_completed");
						}
					} else {
						//completed
						if (service.connectionListener != null)
							service.connectionListener.onUpdateConnectionStatus(ConnectionStatus.COMPLETED, null);
						service.connectState = service.stateCompleted;
						LogUtils.e("state_completed");
					}

				}
			}
		}

	}

	@Override
	public void onWriteDescriptor(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
	}

	@Override
	public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {

	}

	@Override
	public void onMtuChanged(BluetoothGatt gatt, int status) {

	}
}
