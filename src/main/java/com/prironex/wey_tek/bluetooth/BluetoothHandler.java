/*
 * Receives messages from the Bluetooth service on one shared handler and passes each to every
 * registered listener, decoding read packets through PacketInfo by their command character. Every
 * message restarts a five-second timer that, once it runs out, asks the bound service to
 * disconnect while it reports state 2. Battery status goes out only when it changes and is reset
 * on state changes 3 and 0. Raw 'x' readings feed a two-point calibration whose progress lives in
 * PacketInfo's static flags and lists, which the 'W' branch and collectCalibrationValue both read
 * and update. setServiceReference must come before the calibration and 'R' paths can reach the
 * service.
 */
package com.prironex.wey_tek.bluetooth;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.prironex.wey_tek.helper.HexUtils;
import com.prironex.wey_tek.helper.WeyTekFormula;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BluetoothHandler extends Handler {

	private static final String  TAG = "WeyTek BluetoothHandler";
	private static final boolean D = false;
	

    /**
     * Last status passed to listeners; -1 is the reset value, so the next packet is reported
     * unless it too yields -1.
     */
    private int mBatteryStatus = -1;
    /**
     * Prefix and chunk values of the latest sumOfNumbers call; static, so every caller shares and
     * replaces the same list.
     */
    static ArrayList<Integer> hexChunkValues;
    /**
     * Each Timer owns a background thread, so the old one is cancelled before the next is made.
     */
    private Timer timer;
    private Handler handler;
    private int count = 0 ;
	/**
	 * Read on the timer thread as well as on the handler's thread.
	 */
	private  BluetoothService.ScaleBinder mService;

	
	
	// Message types sent from the BluetoothService Handler
	public static final int MESSAGE_STATE_CHANGE           = 1;
	public static final int MESSAGE_READ                   = 2;
	public static final int MESSAGE_WRITE				   = 3;
	public static final int MESSAGE_DEVICE_NAME            = 4;
	public static final int MESSAGE_TOAST                  = 5;
	public static final int MESSAGE_SCALE_MODE_CHANGE      = 6;
	public static final int MESSAGE_SCALE_ALARM_STATUS_CHANGE = 7;
	public static final int MESSAGE_SCALE_WEIGHT_CHANGE    = 8;
	public static final int MESSAGE_AUDIBLE_ALARM_STARTED  = 9;
	public static final int MESSAGE_AUDIBLE_ALARM_STOPPED  = 10;
	/**
	 * Handler's no-argument constructor binds to the Looper of the thread running it, so the first
	 * getInstance call decides which thread handles every message and listener callback; that
	 * thread must have a Looper.
	 */
	private BluetoothHandler() {
		
	}

	/**
	 * Listeners are called in registration order; adding one twice makes it hear each event twice,
	 * and unregisterListener removes one copy. Changing the list from inside a callback would make
	 * the for-each loops throw ConcurrentModificationException.
	 */
	private final ArrayList<BluetoothListener> listeners = new ArrayList<BluetoothListener>();
	
	private static BluetoothHandler sInstance;
	
	public static BluetoothHandler getInstance() {
		// Made on first use; every later caller shares this instance and its listener list.
		if (sInstance == null) {
			sInstance = new BluetoothHandler();
		}
		return sInstance;
	}
	
	public void registerListener(BluetoothListener listener) {
	    Log.d("Scale debug","registerListener()" +listener.toString());
		listeners.add(listener);
	}
	
	public boolean unregisterListener(BluetoothListener listener) {
        Log.d("Scale debug","unregisterListener()" + listener.toString());
		// Returns false when the listener wasn't registered.
		return listeners.remove(listener);
	}

	@Override
	public void handleMessage(Message msg) {
		// Every message restarts the inactivity timeout
		if (timer != null) {
			// cancel stops the old timer's thread and drops its task; purge clears cancelled tasks
			// from its queue.
			timer.cancel();
			timer.purge();
		}
		timer = new Timer();
		// Five seconds with no message of any kind, not only reads, triggers the check below.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Read once, since the handler's thread may clear the field meanwhile.
				BluetoothService.ScaleBinder service = mService;
				if (service != null ) {
					// Only state 2 leads to a disconnect; in any other state the timer runs out
					// without effect.
					if (service.getState() == 2) {
						service.timeOutDisconnect();
					}
				}

			}
		}, 5000L);
		switch (msg.what) {
		case MESSAGE_STATE_CHANGE:
			messageStateChange(msg.arg1);
			break;
		case MESSAGE_WRITE:
			byte[] writeBuf = (byte[]) msg.obj;
			messageWrite(writeBuf);
			break;
		case MESSAGE_READ:
			byte[] readBuf = (byte[]) msg.obj;
			messageRead(readBuf);
			break;
		case MESSAGE_DEVICE_NAME:
			// Name and address travel in the message's Bundle under these keys, not in arg1 or
			// obj.
			messageDeviceName(msg.getData().getString("device_name"), msg.getData().getString("device_address"));
			break;
		case MESSAGE_TOAST:
			messageToast(msg.arg1, msg.arg2);
			break;
		case MESSAGE_SCALE_MODE_CHANGE:
			// The protocol is: arg1 is the old mode, arg2 the new mode, obj is the Scale.
			int oldMode = msg.arg1;
			int newMode = msg.arg2;
			Scale scale = (Scale) msg.obj;
			messageScaleModeChanged(scale, oldMode, newMode);
			break;
		case MESSAGE_SCALE_ALARM_STATUS_CHANGE:
			int oldAlarmStatus = msg.arg1;
			int newAlarmStatus = msg.arg2;
			scale = (Scale) msg.obj;
			messageScaleAlarmStatusChanged(scale, oldAlarmStatus, newAlarmStatus);
			break;
		case MESSAGE_SCALE_WEIGHT_CHANGE:
			scale = (Scale) msg.obj;
			int weightUnit = msg.arg1;
			// The weight isn't carried in the message: it is read from the Scale here, in the unit
			// given by arg1, at the time the message is handled.
			double weight = scale.getWeightZeroed(weightUnit);
			messageScaleWeightChanged(scale, weight, weightUnit);
			break;
		case MESSAGE_AUDIBLE_ALARM_STARTED:
			messageAudibleAlarmStarted();
			break;
		case MESSAGE_AUDIBLE_ALARM_STOPPED:
			Log.d("Scale debug","BluetoothHandler handleMessage. ALARM_STOPPED");
			messageAudibleAlarmStopped();
			break;
		default:
			// Unknown codes fall to Handler's default, which does nothing.
			super.handleMessage(msg);
			break;
		}
	}
	
	private void messageStateChange(int state) {
		// Reset the battery status so the next reading is reported again
		switch (state) {
		// Only states 3 and 0 reset it; other states keep the last value, yet every state still
		// reaches the listeners.
		case 3:
			mBatteryStatus = -1;
			break;
		case 0:
			mBatteryStatus = -1;
			break;
		}
		for (BluetoothListener listener : listeners) {
			listener.onStateChanged(state);
		}
	}

	/**
	 * Sent data arrives here but isn't passed on to listeners.
	 */
	private void messageWrite(byte[] writeBuf) {

	}

	static String toHexString(byte []buf) {
		return toHexString(buf, 0, buf.length);
	}

	/**
	 * size is an end index, not a count: start 2, size 5 prints bytes 2 to 4. For {0x0A,
	 * (byte)0xFF} with 0 and 2 the result is "[a ff]"; masking with 0xFF keeps bytes unsigned, and
	 * digits aren't padded, so 0x05 prints as 5.
	 */
	static String toHexString(byte []buf, int start, int size) {

		int length = size-start;


		// Covers an empty buffer and a start at or past size.
		if (length <= 0) return "[]";
		StringBuilder out = new StringBuilder("[");
		out.append(Integer.toHexString(buf[start]&0xFF));
		for (int i = start + 1; i < size; i++) {
			out.append(" " + Integer.toHexString(buf[i]&0xFF));
		}
		out.append("]");
		return out.toString();
		
	}


	/**
	 * Prepends 0x32 (50) when isHigh, else 0x31 (49), then adds each decimalValue-digit hex chunk.
	 * For example, "0A14", 2, true gives 50+10+20 = 80. An empty str yields only the prefix, and
	 * non-hex text throws NumberFormatException. Each call replaces hexChunkValues.
	 */
	public static Integer sumOfNumbers(String str, int decimalValue, boolean isHigh) {
		// Chunk count rounded up, as capacity only: 5 characters in chunks of 2 give 3.
		int size = (str.length() + decimalValue - 1) / decimalValue;
		List<String> listHex = new ArrayList<>(size);
		hexChunkValues = new ArrayList<>();
		if(isHigh)
			hexChunkValues.add(0,Integer.parseInt("32",16));
		else
			hexChunkValues.add(0, Integer.parseInt("31",16));
		for (int i = 0; i < str.length(); i += decimalValue) {
			// The last chunk may be short: "0A1" with 2 gives "0A" and "1".
			String hexString = str.substring(i, Math.min(str.length(), i + decimalValue));
			listHex.add(hexString);
			hexChunkValues.add(Integer.parseInt(hexString,16));
		}

		return calculateSum(hexChunkValues);
	}

	private static int calculateSum(List<Integer> listOfIntegers)
	{
		// An empty list gives 0; int addition wraps on overflow.
		Integer sum = 0;
		if(!listOfIntegers.isEmpty())
		{
			for (Integer integer : listOfIntegers) {
				sum += integer;
			}
		}
		return sum;
	}


	/**
	 * Cuts text into size-long pieces, the last possibly shorter: "ABCDE" with 3 gives "ABC" and
	 * "DE". Empty text gives an empty list, and size 0 throws ArithmeticException from the
	 * capacity division.
	 */
	public static List<String> splitEqually(String text, int size) {
		// Give the list the right capacity to start with. You could use an array
		// instead if you wanted.
		List<String> ret = new ArrayList<String>((text.length() + size - 1) / size);

		for (int start = 0; start < text.length(); start += size) {
			ret.add(text.substring(start, Math.min(text.length(), start + size)));
		}
		return ret;
	}

    /**
     * Copies the 7 bytes at indexes 4 to 10; a readBuf shorter than 11 bytes throws
     * IndexOutOfBoundsException.
     */
    static byte [] getPayload(byte[] readBuf) {
        byte[] payload = new byte[7];
        System.arraycopy(readBuf, 4, payload, 0, 7);
        return payload;
    }


    private void messageRead(byte[] readBuf) {
		// Every field below is decoded from the same buffer; the command character only picks
		// which of them reach listeners.
		char readCommand = PacketInfo.getReadCommand(readBuf);
        Log.d("readCommand","::"+readCommand);
        Log.d("payload","::"+readBuf);
        int batteryStatus = PacketInfo.getBatteryStatus(readBuf);

		// Checked before the command switch, so any packet type, not only 'W', can report a
		// battery change.
		if(batteryStatus != mBatteryStatus) {
			messageReadBatteryStatus(batteryStatus);
			mBatteryStatus = batteryStatus;
		}
		
		// Capacity flag and unit are taken from every packet, though only some branches pass them
		// on.
		boolean overcapacity = PacketInfo.isWeightOverCapacity(readBuf);
		int weightScaling = PacketInfo.getWeightUnit(readBuf);

		
        // Commands with no case here are dropped without notice.
        switch (readCommand) {
            case 'A' : // Alarm Previous Transferred
                messageReadAlarmPreviousTransferred(PacketInfo.getWeight(readBuf), weightScaling);
                break;
            case 'I':  // Scale information
                // The hex dump is only logged; version, calibration status and module flag go to
                // listeners along with the unit.
                String packetHex =  WeyTekFormula.encodeHexString(readBuf);
                Log.d("batteryStatus","::"+packetHex);
                String scaleVersion =PacketInfo.getFirmwareVersion(readBuf);
                int calibrationStatus = PacketInfo.getCalibrationStatus(readBuf);
                boolean isModuleEnabled = PacketInfo.isModuleAvailable(readBuf);
                messageReadScaleInformation(calibrationStatus,scaleVersion,isModuleEnabled,weightScaling);
                Log.d("readscaleinfo","::"+packetHex);

                break;
            case 'L' :
                messageReadAlarmSetPoint(PacketInfo.getWeight(readBuf), weightScaling);
                break;
            case 'R':
                // mService is used without a null check, so setServiceReference must have run
                // before an 'R' arrives.
                mService.exitCalibration();
                break;
            case 'W':
                int alarmStatus = PacketInfo.getAlarmStatus(readBuf);
                double weight = PacketInfo.getWeight(readBuf);
                boolean isNegative = PacketInfo.hasNegativeSign(readBuf);
                messageReadWeight(alarmStatus, weight, weightScaling, isNegative, overcapacity);

                // The flag is set once the low point is sent; the first positive weight after it
                // accepts that point, moves collection to the high list and reopens collection by
                // clearing isCalibrationExit.
                if(PacketInfo.isLowMeanValueCorrect && (weight > 0)){

                    Log.d("weightBluetooth","::"+weight);
                    mService.acceptCalibration();
                    PacketInfo.isLowMeanValueCorrect = false;
                    PacketInfo.isHighMeanValueCorrect = true;
                    PacketInfo.isCalibrationExit=false;
                }

                break;
            case 'T' : // Alarm Amount Transferred
                 // These reuse the locals declared in the 'W' case, since all cases of a switch
                 // share one scope.
                 alarmStatus = PacketInfo.getAlarmStatus(readBuf);
                 weight = PacketInfo.getWeight(readBuf);
                messageReadAlarmAmountTransferred(alarmStatus, weight, weightScaling, overcapacity);
                break;
            case 'X':
                messageReadTestModeWeight(readBuf);
                break;
            case 'x':   // READ_TEST_MODE_RAW
                messageReadTestModeRaw(readBuf);
                // Math.round gives a long, cast to int: 1234.5 becomes 1235.
                int raw = (int) Math.round(PacketInfo.getWeight(readBuf));
                // Listeners get the raw bytes first, then the rounded reading with alarm status
                // fixed at 0.
                messageReadRawCalibration(0, raw, weightScaling, overcapacity);
                // Raw readings count towards a calibration point until the point is closed
                if (!PacketInfo.isCalibrationExit)
                    collectCalibrationValue(raw);
                break;


            case 'Z':
                messageReadDisconnect();
                break;

        }
	

	}

	/**
	 * Adds a raw reading to the open point: the high one while isHighMeanValueCorrect, else the
	 * low one. The last of PacketInfo.CALIBRATION_READINGS closes the point and checks its mean
	 * (PacketInfo's top comment has the range): in range it is sent to the scale and listeners
	 * hear -1 (point captured), then the mean for the high point; out of range they hear 0.
	 */
	private void collectCalibrationValue(int raw) {
		boolean isHigh = PacketInfo.isHighMeanValueCorrect;
		List<Integer> values = isHigh ? PacketInfo.calibbratedHighValueList : PacketInfo.calibbratedLowValueList;
		values.add(raw);
		// Short of the reading count the point stays open and nothing is sent.
		if (values.size() < PacketInfo.CALIBRATION_READINGS)
			return;
		// Stops 'x' readings from being collected until the 'W' branch reopens collection; the
		// lists themselves aren't cleared here.
		PacketInfo.isCalibrationExit = true;
		int mean = HexUtils.calculateAverage(values);
		// Out of range: a low mean at or below 0, a high mean at or below the low one
		if (mean <= (isHigh ? HexUtils.calculateAverage(PacketInfo.calibbratedLowValueList) : 0)) {
			// Either failure leaves calibration and reports 0; a low mean of 500 followed by a
			// high mean of 480 lands here.
			mService.exitCalibration();
			mesageCalibrationValue(0, true);
			return;
		}
		// The prefix strings are the same high and low pair that sumOfNumbers picks by isHigh.
		mService.writePacket(HexUtils.conversionForCalibration(mean, isHigh ? "32" : "31"));
		mesageCalibrationValue(-1, true);
		if (isHigh) {
			// The scale answers the high point with 'R', which ends calibration
			mesageCalibrationValue(mean, true);
		} else {
			// Weight packets come back, and the first one above 0 starts the high point ('W')
			PacketInfo.isLowMeanValueCorrect = true;
			mService.exitCalibration();
		}
	}

	private void messageReadDisconnect() {
	    for (BluetoothListener listener :listeners){
            listener.onReadDisconnect();
        }
    }

    private void messageReadScaleInformation(int calibrationStatus, String scaleVersion, boolean isModuleEnabled, int weightScaling) {
        for (BluetoothListener listener : listeners) {
            listener.onReadScaleInformation(calibrationStatus,scaleVersion,isModuleEnabled,weightScaling);
        }
    }

    private void messageReadWeight(int alarmStatus, double weight, int weightScaling, boolean negative, boolean overCapacity) {
		for (BluetoothListener listener : listeners) {
			listener.onReadWeight(alarmStatus, weight, weightScaling, negative, overCapacity);
		}
	}
	
	private void messageReadBatteryStatus(int status) {
		for (BluetoothListener listener : listeners) {
			listener.onReadBatteryStatus(status);
		}
	}

	private void messageReadAlarmSetPoint(double weight,  int weightScaling) {
		for (BluetoothListener listener : listeners) {
			listener.onReadAlarmSetPoint(weight, weightScaling);
		}
	}

	private void messageReadAlarmPreviousTransferred(double weight, int weightScaling) {
		for (BluetoothListener listener : listeners) {
			listener.onReadAlarmPreviousTransferred(weight, weightScaling);
		}
	}

	private void messageReadAlarmAmountTransferred(int alarmStatus, double weight,  int weightScaling, boolean overCapacity) {
		for (BluetoothListener listener : listeners) {
			listener.onReadAlarmAmountTransferred(alarmStatus, weight, weightScaling, overCapacity);
		}
	}
	
	private void messageReadTestModeWeight(byte[] msg) {
		for (BluetoothListener listener : listeners) {
			listener.onReadTestModeWeight(msg);
		}
	}
	
	private void messageReadTestModeRaw(byte[] msg) {
		for (BluetoothListener listener : listeners) {
			listener.onReadTestModeRaw(msg);
		}
	}

	private void messageReadRawCalibration(int alarmStatus, double weight,  int weightScaling, boolean overCapacity) {
        for (BluetoothListener listener : listeners) {
            listener.onReadRawCalibration(alarmStatus, weight, weightScaling, overCapacity);
        }
    }
	
	private void messageDeviceName(String name, String address) {
		for (BluetoothListener listener : listeners) {
			listener.onDeviceConnected(name, address);
		}
	}
	
	private void messageToast(int toastCode, int arg) {
		for (BluetoothListener listener : listeners) {
			listener.onToast(toastCode, arg);
		}
	}
	
	private void messageScaleModeChanged(Scale scale, int oldMode, int newMode) {
		for (BluetoothListener listener : listeners) {
			listener.onScaleModeChanged(scale, oldMode, newMode);
		}
	}
	
	private void messageScaleAlarmStatusChanged(Scale scale, int oldAlarmStatus, int newAlarmStatus) {
		for (BluetoothListener listener : listeners) {
			listener.onScaleAlarmStatusChanged(scale, oldAlarmStatus, newAlarmStatus);
		}
	}
	
	private void messageScaleWeightChanged(Scale scale, double weight, int weightScaling) {
		for (BluetoothListener listener : listeners) {
			listener.onScaleWeightChanged(scale, weight, weightScaling);
		}
	}

	private void mesageCalibrationValue(int adcValue, boolean isAcd) {
		for (BluetoothListener listener : listeners) {
			listener.onCalibrationValue(adcValue, isAcd);
		}
	}
	private void messageAudibleAlarmStarted() {
		for (BluetoothListener listener : listeners) {
			listener.onAudibleAlarmStarted();
		}
	}

	private void messageAudibleAlarmStopped() {
		for (BluetoothListener listener : listeners) {
			listener.onAudibleAlarmStopped();
		}
	}

	/**
	 * Passing null turns the inactivity timeout into a no-op; the calibration and 'R' paths need a
	 * non-null binder.
	 */
	public void setServiceReference(BluetoothService.ScaleBinder scaleBinder) {
		mService = scaleBinder;
	}
}
