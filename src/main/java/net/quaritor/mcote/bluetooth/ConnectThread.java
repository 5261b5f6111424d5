package net.quaritor.mcote.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;

import net.quaritor.mcote.bluetooth.DeviceInfo.DeviceInfoKey;
import net.quaritor.mcote.bluetooth.PidRegistry.PidKind;

/**
 * Connects to one of the candidate OBD dongles, initializes it with AT commands, then fetches PID
 * groups in rotation until cancel(). A lost connection sends it back to connecting and
 * initializing.
 */
class ConnectThread extends Thread
{
	private BluetoothDevice device;
	private BluetoothSocket socket;
	private BluetoothSocket fallbackSocket;
	private volatile boolean running;
	private OutputStream outputStream = null;
	private InputStream inputStream = null;
	private int groupIndex;
	private int groupCount;
	private ArrayList<ArrayList<PidDefinition>> pidGroups;
	private int threadId;
	private String protocol;

	public ConnectThread()
	{
		// This sets the default handler for every thread in the process, not only for this one.
		Thread.setDefaultUncaughtExceptionHandler(new CrashReportHandler());
	}

	/**
	 * The reply is parsed only while still connected. Exceptions are logged and whatever response
	 * was obtained is returned, which stays null if sendCommand threw.
	 */
	private ObdResponse queryPidGroup(final ArrayList<PidDefinition> pidGroup)
	{
		String bigCommandStr = PidRegistry.formatRequest(pidGroup);
		ObdResponse r = null;
		try
		{
			r = sendCommand(bigCommandStr);
			if (r.connected)
			{
				PidRegistry.parseResponse(pidGroup, r);
			}
		} catch (Exception e)
		{
			Logger.logException(e);
		}
		return r;
	}

	/**
	 * Builds the PID groups fetched in rotation; limited dongles get smaller groups.
	 * 
	 * @param obdGreeting The greeting returned by ATZ.
	 */
	private void buildPidGroups(String obdGreeting)
	{
		pidGroups = new ArrayList<ArrayList<PidDefinition>>();
		// Any greeting containing "v2.1" gets three-PID groups instead of the larger ones.
		boolean limited = obdGreeting.contains("v2.1");
		if (limited)
		{
			Logger.log("Limited Dongle Detected (v2.1)");
			ArrayList<PidDefinition> gA = PidRegistry.getPids(PidKind.MAF, PidKind.Speed, PidKind.RPM);
			ArrayList<PidDefinition> gB = PidRegistry.getPids(PidKind.Fuel, PidKind.CommandedEquivalenceRatio, PidKind.IntakeAIrTemp);
			ArrayList<PidDefinition> gC = PidRegistry.getPids(PidKind.ActualEngineTorque, PidKind.CalculatedEngineLoad, PidKind.EngineCoolantTemp);
			// gA appears twice, so MAF, speed and RPM come every other cycle in the order A, B, A,
			// C.
			pidGroups.add(gA);
			pidGroups.add(gB);
			pidGroups.add(gA);
			pidGroups.add(gC);
		} else
		{
			ArrayList<PidDefinition> gA = PidRegistry.getPids(PidKind.MAF, PidKind.IMAP, PidKind.Speed, PidKind.RPM, PidKind.CommandedEquivalenceRatio, PidKind.EngineCoolantTemp);
			ArrayList<PidDefinition> gB = PidRegistry.getPids(PidKind.IntakeAIrTemp, PidKind.ActualEngineTorque, PidKind.CalculatedEngineLoad, PidKind.FuelPressure, PidKind.Fuel);
			// The rotation is A, A, B, so the first group is fetched two cycles out of three.
			pidGroups.add(gA);
			pidGroups.add(gA);
			pidGroups.add(gB);
		}
		// runFetchLoop wraps groupIndex with this count.
		groupCount = pidGroups.size();
		groupIndex = 0;
	}

	/**
	 * convenience method for checking if the response is good or not.
	 */
	private boolean isValidResponse(ObdResponse r)
	{
		return r.connected && !r.error && !r.noData && !r.busError;
	}

	private boolean fetchDtcPid(PidDefinition pd, int frame)
	{
		boolean success = false;
		String pidStr = Integer.toHexString(pd.pid).toUpperCase();
		// Mode 02 request for one PID in one freeze frame, e.g. PID 0x0C in frame 1 gives "02 0C
		// 01".
		String commandStr = "02 " + ObdUtils.leftPad(pidStr, '0', 2) + " " + ObdUtils.leftPad(Integer.toHexString(frame), '0', 2);
		try
		{
			ObdResponse r = sendCommand(commandStr);
			if (!r.connected)
			{
				return success;
			}
			pd.timeStamp = new Date(); // for bluetooth the timestamp is simply the current time
			String valueBytes = PidRegistry.stripSeparators(r.rawResponse);
			// Drops the first six hex characters, the echoed mode, PID and frame bytes. This
			// offset assumes headers are off (ATH0).
			String dataStr = valueBytes.substring(6);
			// Two hex characters per data byte, clipped to what arrived. A dataLength of 2 wants 4
			// characters.
			int bytesDataWithPadding = pd.dataLength * 2;
			if (dataStr.length() < bytesDataWithPadding)
			{
				bytesDataWithPadding = dataStr.length();
			}
			pd.latestValue = dataStr.substring(0, bytesDataWithPadding);
			pd.decodeValue();
			Logger.log("  BT " + pd.name + ": " + pd.latestValue);
		} catch (Exception e)
		{
			Logger.logException(e);
		}
		// Also reached when parsing threw, so only a lost connection yields false.
		success = true;
		return success;
	}

	private ObdResponse sendCommand(String obdCommand)
	{
		// A reply is always read, even after a failed write. readResponse blocks until the '>'
		// prompt or end of stream.
		ObdResponse ret = new ObdResponse();
		// send command
		ret.command = obdCommand;
		ret.connected = true;
		Logger.log("BT request: " + obdCommand);
		try
		{
			// Append \r which is expected.
			outputStream.write((obdCommand + "\r").getBytes());
			outputStream.flush();
		} catch (IOException e)
		{
			Logger.logError("Exception sending BT query: " + obdCommand, e);
			ret.connected = false;
		}
		// get the response
		ret = readResponse(inputStream, ret);
		ret.timeStamp = new Date();
		ObdResponseParser.parseResponse(ret);
		return ret;
	}

	/**
	 * Connects to one of the candidate devices, retrying every 10 seconds, then opens the socket streams.
	 */
	private void connectDevice()
	{
		boolean socketAssigned = false;
		if (ObdBluetoothConnector.statusListener != null)
		{
			ObdBluetoothConnector.statusListener.onResult(1, "BT connecting...");
		}
		// cancel() ends this loop after its current pass and wait.
		while (!socketAssigned && running)
		{
			socketAssigned = tryConnectSockets();
			if (!socketAssigned)
			{
				if (ObdBluetoothConnector.statusListener != null)
				{
					ObdBluetoothConnector.statusListener.onResult(1, "BT connecting...");
				}
				try
				{
					// Ten seconds between full passes over all candidate devices.
					Thread.sleep(10000);
				} catch (InterruptedException e)
				{
					// ignored, try again
				}
			}
		}
		if (!socketAssigned)
		{
			return;
		}
		// write header to log
		String name = device.getName();
		String bluetoothMac = device.getAddress();
		Logger.log("BT connected to " + name + " (" + bluetoothMac + "). thread " + threadId);
		DeviceInfo.setHeader(DeviceInfoKey.OBDNAME, name);
		DeviceInfo.setHeader(DeviceInfoKey.OBDMAC, bluetoothMac);
		ObdPrefs.setLastBtPairName(name);
		if (ObdBluetoothConnector.statusListener != null)
		{
			ObdBluetoothConnector.statusListener.onResult(2, "BT connected: " + device.getName());
		}
		try
		{
			outputStream = socket.getOutputStream();
			inputStream = socket.getInputStream();
			// check for garbage in the buffer
			InputStreamReader input = new InputStreamReader(inputStream);
			// Bytes the dongle sent unprompted are drained so they are not read as the reply to
			// the first command.
			if (input.ready())
			{
				// unsolicited data from the BT device; read it out and log it.
				StringBuilder junk = new StringBuilder();
				while ((input.ready()))
				{
					junk.append((char) input.read());
				}
				Logger.log("Warning extra chars from BT device after connecting: " + junk.toString());
			}
		} catch (IOException e)
		{
			Logger.logError("error getting BT streams", e);
		}
	}

	/**
	 * Tries each candidate device in turn, falling back to a reflective RFCOMM socket on channel 1 when the normal
	 * connection fails.
	 * 
	 * @return true if a socket got connected
	 */
	private boolean tryConnectSockets()
	{
		boolean success = false;
		// The previous socket is closed first so every pass starts with a new one.
		if (socket != null)
		{
			try
			{
				socket.close();
				socket = null;
			} catch (IOException e)
			{
				// ignored, nothing to do
			}
		}
		for (int i = 0; i < ObdBluetoothConnector.candidateDevices.size(); i++)
		{
			BluetoothDevice d = ObdBluetoothConnector.candidateDevices.get(i);
			Logger.log("Attempting to connect to device: " + d.getName() + " " + d.getAddress());
			if (ObdBluetoothConnector.statusListener != null)
			{
				ObdBluetoothConnector.statusListener.onResult(1, "BT connecting... " + d.getName());
			}
			// Always save device, even for failed connection attempts.
			device = d;
			try
			{
				socket = d.createRfcommSocketToServiceRecord(ObdBluetoothConnector.SPP_UUID);
			} catch (IOException e)
			{
				Logger.logError("cannot create socket to BT device", e);
				// A socket that cannot be created ends this pass at once, and later candidates
				// wait for the next pass.
				return false;
			}
			try
			{
				Logger.log("trying to connect BT on thread" + threadId + "  with UID " + ObdBluetoothConnector.SPP_UUID);
				socket.connect();
				Logger.log("BT connected.");
				// connected from initial connection approach
				success = true;
				break;
			} catch (IOException e)
			{
				Logger.log("BT connection failure #1" + e);
				// The fallback calls the remote device's createRfcommSocket(int) by reflection on
				// channel 1 instead of looking up the SPP UUID. On success it replaces socket, so
				// stream use and closing go through socket.
				Class<?> clazz = socket.getRemoteDevice().getClass();
				Class<?>[] paramTypes = new Class<?>[]
				{
					Integer.TYPE
				};
				try
				{
					Method m = clazz.getMethod("createRfcommSocket", paramTypes);
					Object[] params = new Object[]
					{
						Integer.valueOf(1)
					};
					fallbackSocket = (BluetoothSocket) m.invoke(socket.getRemoteDevice(), params);
					fallbackSocket.connect();
					// connected from fallback attempt
					socket = fallbackSocket;
					success = true;
					break;
				} catch (Exception e2)
				{
					Logger.log("BT connection failure #2" + e2);
					// go to the next device, closing the sockets that failed.
					try
					{
						socket.close();
						if (fallbackSocket != null)
						{
							fallbackSocket.close();
						}
					} catch (IOException e3)
					{
						// ignored, nothing to do
					}
				}
			}
		}
		return success;
	}

	/**
	 * Restarts the whole sequence after any invalid reply, with no retry limit. Returns false only
	 * when the connection is lost, no protocol answers, the VIN query disconnects or the
	 * supported-PID scan fails.
	 */
	private boolean initAdapter()
	{
		boolean failure = false;
		boolean success = false;
		ObdResponse initQuery = null;
		while (!success)
		{
			if (failure)
			{
				Logger.log("Warning initialization encountered a problem, sending reset command to dongle and trying to initialize again.");
			}
			failure = false;
			// Every retry starts from ATZ, whose greeting also rebuilds the PID groups and resets
			// the rotation to the first group.
			initQuery = sendCommand("ATZ");
			if (!initQuery.connected)
			{
				// lost connection
				Logger.log("ATZ query reported that we're not connected, will reconnect.");
				return false;
			}
			if (initQuery.error || initQuery.noData)
			{
				failure = true;
				continue;
			}
			if (initQuery.busError)
			{
				failure = true;
				continue;
			}
			// check for specific versions
			buildPidGroups(initQuery.rawResponse);
			// send main commands
			ObdResponse mainQuery = sendCommand("AT@1");
			if (!isValidResponse(mainQuery))
			{
				failure = true;
				continue;
			}
			mainQuery = sendCommand("ATRV"); // voltage check
			if (!isValidResponse(mainQuery))
			{
				failure = true;
				continue;
			}
			mainQuery = sendCommand("ATH1"); // headers on
			if (!isValidResponse(mainQuery))
			{
				failure = true;
				continue;
			}
			mainQuery = sendCommand("ATE0"); // echo off
			if (!isValidResponse(mainQuery))
			{
				failure = true;
				continue;
			}
			mainQuery = sendCommand("ATL0"); // line feeds not needed
			if (!isValidResponse(mainQuery))
			{
				failure = true;
				continue;
			}
			mainQuery = sendCommand("ATS0"); // spaces off
			if (!isValidResponse(mainQuery))
			{
				failure = true;
				continue;
			}
			mainQuery = sendCommand("ATDP"); // check description of current protocol
			if (!isValidResponse(mainQuery))
			{
				failure = true;
				continue;
			}
			// check to see what protocol is being used, and test it.
			ObdResponse testQuery = new ObdResponse();
			// Tries ATSP0 to ATSP9 and keeps the first protocol whose 0100 request returns no
			// error, no data or bus error. Replies to ATSP itself are not checked.
			boolean discovered = false;
			// testQuery keeps the reply from the working protocol, taken with headers on, for the
			// 29-bit address check below.
			for (int i = 0; i < 10; i++)
			{
				String setProto = "ATSP" + i;
				Logger.log("trying a query with protocol set to " + i);
				sendCommand(setProto);
				testQuery = sendCommand("0100"); // asking for bit map of supported commands
				// test for error in query
				if (testQuery.error || testQuery.noData || testQuery.busError)
				{
					continue; // go to next protocol
				}
				// valid query! no need to test more
				discovered = true;
				break;
			}
			if (!discovered)
			{
				Logger.log("Error could not find a working protocol");
				return false;
			}
			// else everything is good to go.
			ObdResponse protocolResult = sendCommand("ATDP"); // Check description of protocol
			Logger.log("using protocol: " + protocolResult.rawResponse);
			protocol = protocolResult.rawResponse.trim();
			// get protocol number
			String numberResult = sendCommand("ATDPN").rawResponse.trim(); // Protocol number
			if (numberResult.length() == 2) // remove the A from the front, if it's there (shortened number)
			{
				// Example: "A6" becomes "6", which is then parsed as hex.
				numberResult = numberResult.substring(1);
			}
			int protocolInt = 0;
			try
			{
				protocolInt = Integer.parseInt(numberResult, 16);
			} catch (NumberFormatException e)
			{
				Logger.log("error could not parse protocol " + numberResult);
				Logger.logException(e);
				failure = true;
				continue;
			}
			// Send some queries with CAN header set
			Logger.log("TEST SOME QUERIES WITH HEADERS STILL ON...");
			sendCommand("0110"); // maf
			sendCommand("010B"); // imap
			sendCommand("010D"); // speed
			sendCommand("010C"); // rpm
			sendCommand("0902"); // vin
			// see if 29 or 11 bit CAN, then apply the address mask of the ECU
			if (protocolInt == 6 || protocolInt == 8) // CAN 11 bit
			{
				Logger.log("CAN 11 bit detected, setting receive address filter to ECU...");
				// After this, only frames from CAN ID 7E8 are accepted.
				sendCommand("ATCRA7E8");
			} else if (protocolInt == 7 || protocolInt == 9) // CAN 29 bit
			{
				Logger.log("CAN 29 bit detected, setting receive address filter to ECU...");
				// only set the filter when the engine ECU answered from address 0x10
				if (testQuery.rawResponse.contains("18DAF110"))
				{
					sendCommand("ATCRA18DAF110");
				} else
				{
					Logger.log("warning, Engine ECU is not address 10. Not setting filter.");
				}
			}
			// done. Turn off headers
			mainQuery = sendCommand("ATH0"); // headers off
			// Headers must be off before fetching, because the fixed substring offsets used on
			// replies assume no header bytes.
			if (!isValidResponse(mainQuery))
			{
				failure = true;
				continue;
			}
			success = true;
		}
		// success!
		if (ObdBluetoothConnector.statusListener != null)
		{
			ObdBluetoothConnector.statusListener.onResult(0, "connected: " + device.getName());
		}
		ObdResponse ret = null;
		// get VIN #
		ArrayList<PidDefinition> pids = PidRegistry.getPids(PidKind.VIN);
		ret = queryPidGroup(pids);
		PidDefinition vinPid = pids.get(0);
		String vinStr = vinPid.latestValue;
		if (!ret.connected)
		{
			Logger.log("Error getting VIN, cannot continue collection.");
			return false;
		}
		if (ret.negativeResponse)
		{
			Logger.log("Warning VIN number request returned negative response");
		}
		if (!vinPid.valid)
		{
			Logger.log("Warning VIN number was not able to be parsed");
		}
		if (!PidRegistry.hasValidCheckDigit(vinStr))
		{
			Logger.log("Warning VIN number does not look good according to its checkbit");
		}
		if ("00000000000000000".equals(vinStr))
		{
			Logger.log("Warning VIN number is all zeroes. Cannot use VIN.");
			vinStr = null;
		}
		if (!PidRegistry.isAlphanumeric(vinStr))
		{
			Logger.log("Warning VIN number has some invalid characters. Cannot use VIN.");
			vinStr = null;
		}
		if (vinStr == null || vinStr.length() != 17)
		{
			Logger.log("Warning VIN number is not 17 characters.");
		}

		// Pattern: the first character is one of 1-5, J, K, S, V, T, W, Y, Z (the class also admits '|'),
		// followed by 16 word characters (0-9, a-z, A-Z, _).
		String vinPattern = "^[1-5|JKSVTWYZ][\\w]{16}";
		if (vinStr == null || !vinStr.matches(vinPattern))
		{
			Logger.log("Warning VIN number cannot be validated according to pattern.");
		}

		// The VIN header is set even when vinStr was rejected and is null.
		DeviceInfo.setHeader(DeviceInfoKey.VIN, vinStr);
		// The header is reported only when it changed. The flag is then cleared so the next
		// connection reports only new changes.
		if (DeviceInfo.isHeaderChanged())
		{
			String headerString = DeviceInfo.toHeaderString();
			Logger.log(headerString + " (changed, vin added)");
			ObdBluetoothConnector.telematicsUploader.addRecord(headerString, DeviceInfo.identityString());
			DeviceInfo.clearHeaderChanged();
		}
		if (ObdBluetoothConnector.valueListener != null)
		{
			ObdBluetoothConnector.valueListener.onValue(PidKind.VIN.toString(), vinStr);
		}
		Logger.log("getting supported PIDs...");
		if (!fetchSupportedPids())
		{
			return false;
		}
		Logger.log("...got supported PIDs.");
		return true;
	}

	/**
	 * assumes that everything is connected and ready to pull data.
	 */
	private boolean runFetchLoop()
	{
		// Returns false when a fetch reports the connection lost, and true only after running is
		// cleared.
		boolean success = false;
		StringBuilder post = new StringBuilder();
		Logger.log("running BT data fetch loop...");
		while (running)
		{
			// An exception skips the rest of this pass. If it is thrown before the index advances,
			// the same group is fetched again.
			try
			{
				Logger.log("fetching BT values on thread " + threadId);
				ArrayList<PidDefinition> pidGroup = pidGroups.get(groupIndex); // rotate the data group
				long startTime = System.nanoTime();
				ObdResponse r = queryPidGroup(pidGroup);
				if (!r.connected)
				{
					// disconnect / reconnect event detected. connect and
					// initialize again.
					return success;
				}

				// Nanoseconds to milliseconds, e.g. 250,000,000 ns gives 250 ms.
				long duration = (System.nanoTime() - startTime) / 1000000; // total time
				Logger.log("time to gather BT info: " + duration + " ms");
				if (ObdBluetoothConnector.valueListener != null)
				{
					for (int i = 0; i < pidGroup.size(); i++)
					{
						ObdBluetoothConnector.valueListener.onValue(pidGroup.get(i).name, pidGroup.get(i).latestValue);
					}
				}
				// increment fetch group
				groupIndex++;
				// Wraps after the last group, so with groups A, B, A, C the index runs 0, 1, 2, 3,
				// 0.
				if (groupIndex >= groupCount)
				{
					groupIndex = 0;
				}
				// A noData cycle posts nothing but still advances the rotation.
				if (!r.noData)
				{
					post.append("[OBD]");
					PidRegistry.appendValues(pidGroup, post);
					// now write timestamp; use timestamp of first PID in the
					// group.
					String ds = ObdUtils.formatDate(pidGroup.get(0).timeStamp);
					post.append("TS:[").append(ds).append("]");
					Logger.log(post.toString());
					ObdBluetoothConnector.telematicsUploader.addRecord(post.toString(), DeviceInfo.identityString());
					// The builder is reused across passes.
					post.setLength(0); // clear string
				}
				fetchDtcIfRequested(); // safe because function checks to see if it's turned on
				clearDtcErrors(); // safe because function checks to see if it's turned on
			} catch (Exception e)
			{
				// log and keep collecting
				Logger.logError("problem in BT fetch loop", e);
			}
		} // end while
		Logger.log("exiting doCollectionLoop(). _isThreadRunning is " + running);
		return true;
	}

	/**
	 * during initialization, the dongle is queried for its supported PIDS.
	 * 
	 * @return false if the connection was lost.
	 */
	private boolean fetchSupportedPids()
	{
		// Returns false only on a lost connection. An exception ends the scan but still returns
		// true.
		boolean success = false;
		try
		{
			// Seven requests, "01 00" to "01 C0". Each reply is a bitmap of the next 32 PIDs.
			for (int base = 0x00; base <= 0xC0; base += 0x20)
			{
				String pidStr = Integer.toHexString(base).toUpperCase();
				String commandStr = "01 " + ObdUtils.leftPad(pidStr, '0', 2);
				ObdResponse r = sendCommand(commandStr);
				if (!r.connected)
				{
					// disconnect / reconnect event detected. fail straight away
					return success;
				}
				if (r.noData || r.negativeResponse)
				{
					// the query failed; skip this range.
				} else
				{
					ObdResponseParser.logPidSupport(r, base);
				}
			}
		} catch (Exception ex)
		{
			Logger.logException(ex);
		}
		return true;
	}

	/**
	 * checks to see if the user has asked for the DTC Err Codes.
	 * 
	 * @return false if it was not requested.
	 */
	private boolean fetchDtcIfRequested()
	{
		// readDtcs clears the request only after a full read, so a failed first query is retried
		// on the next cycle.
		boolean readRequested = ObdBluetoothConnector.dtcReadRequested;
		if (readRequested)
		{
			Logger.log("DTC Err Codes have been requested");
		}
		if (readRequested)
		{
			return readDtcs();
		} else
		{
			return false;
		}
	}

	/**
	 * Reads monitor status (01 01), then freeze frames (mode 02) until one answers noData, then
	 * stored codes (03). The summary goes to telematicsUploader.
	 */
	private boolean readDtcs()
	{
		Logger.log("DTC DTC DTC");
		DtcInfo di = new DtcInfo();
		di.protocol = protocol;
		ObdResponse r;
		String dataStr;
		// read basic DTCs
		r = sendCommand("01 01");
		if (!r.hasError())
		{
			// These are the four data bytes after the "4101" echo, 32 bits in all.
			dataStr = PidRegistry.stripSeparators(r.rawResponse).substring(4, 12); // characters 4 - 12
			boolean[] bits = ObdUtils.hexToBoolArray(dataStr);
			String allBits = ObdUtils.hexToBits(dataStr);
			di.isMILon = bits[0];
			// Bits 1 to 7 form the code count. Bits starting "10000011" mean MIL on and 3 codes.
			di.numDTCs = Integer.parseInt(allBits.substring(1, 8), 2);
			// bits[12] clear means spark ignition, and the monitor flags are read only in that
			// case.
			di.isIgnitionSpark = !bits[12];
			if (di.isIgnitionSpark)
			{
				di.testAvailableMisfire = bits[15];
				di.testIncompleteMisfire = bits[11];
				di.testAvailableFuelSystem = bits[14];
				di.testIncompleteFuelSystem = bits[10];
				di.testAvailableComponents = bits[13];
				di.testIncompleteComponents = bits[9];
				di.testAvailableCatalyst = bits[23];
				di.testIncompleteCatalyst = bits[31];
				di.testAvailableHeatedCatalyst = bits[22];
				di.testIncompleteHeatedCatalyst = bits[30];
				di.testAvailableEvaporativeSystem = bits[21];
				di.testIncompleteEvaporativeSystem = bits[29];
				di.testAvailableSecondaryAirSystem = bits[20];
				di.testIncompleteSecondaryAirSystem = bits[28];
				di.testAvailableACRefrigerant = bits[19];
				di.testIncompleteACRefrigerant = bits[27];
				di.testAvailableOxygenSensor = bits[18];
				di.testIncompleteOxygenSensor = bits[26];
				di.testAvailableOxygenSensorHeater = bits[17];
				di.testIncompleteOxygenSensorHeater = bits[25];
				di.testAvailableEGRSystem = bits[16];
				di.testIncompleteEGRSystem = bits[24];
			}
			// There is no upper bound; the loop stops only at the first frame answering noData.
			for (int i = 0;; i++)
			{
				r = sendCommand("02 00 " + ObdUtils.leftPad(Integer.toHexString(i).toUpperCase(), '0', 2)); // load freeze frame 0 and up
				if (r.noData) // test for end of frames case
				{
					Logger.log("Frame " + i + " not found. moving on...");
					break;
				}
				// we have a valid frame
				ArrayList<PidDefinition> frameList = new ArrayList<PidDefinition>();
				di.freezeFrames.add(frameList);
				// Skips the six-character echo and reads the 32-bit bitmap of PIDs supported in
				// this frame. Bit b stands for PID b + 1, so b = 0 is PID 01 and b = 31 is PID 20.
				dataStr = PidRegistry.stripSeparators(r.rawResponse).substring(6, 14);
				String bitStr = ObdUtils.hexToBits(dataStr);
				// check this frame for valid PIDs
				for (int b = 0; b < bitStr.length(); b++)
				{
					boolean valid = bitStr.charAt(b) == '1';
					int pidBase10 = b + 1;
					String pidName = ObdUtils.leftPad(Integer.toHexString(pidBase10).toUpperCase(), '0', 2);
					if (valid)
					{
						// we have a PID that's supported in this freeze frame.
						PidDefinition pd = PidRegistry.findDefinition(1, pidBase10);
						if (pd != null)
						{
							boolean succ = fetchDtcPid(pd, i); // i is the frame number
							if (succ)
							{
								frameList.add(pd);
							}
						} else
						{
							Logger.log("Warning DTC fetch: PID " + pidName + " mode 2 is available on OBD but not understood by the software.");
						}
					}
				}
			}
			// get confirmed error codes
			r = sendCommand("03");
			if (!r.noData)
			{
				dataStr = PidRegistry.stripSeparators(r.rawResponse);
				// the reply starts with mode 43, then the number of codes,
				// then 4 hex digits per code.
				int response = dataStr.indexOf("43");
				String pidStr;
				// Example: "430201330420" gives the count 02 and the codes 0133 and 0420.
				dataStr = dataStr.substring(response + 2);
				pidStr = dataStr.substring(0, 2);
				int numDTCs = Integer.parseInt(pidStr, 16);
				dataStr = dataStr.substring(2);
				for (int i = 0; i < numDTCs; i++)
				{
					// every 4 digits is a code
					pidStr = dataStr.substring(0, 4);
					dataStr = dataStr.substring(4);
					String decoded = PidRegistry.decodeDtc(pidStr);
					di.storedDTCs.add(decoded);
				}
			}
			sendCommand("01 41");

			// done reading Error Codes
			di.queryTimeStamp = ObdUtils.formatDate(new Date());
			Logger.log("DTC summary: " + di.toString());
			String data = di.toJson();
			ObdBluetoothConnector.telematicsUploader.addRecord(data, DeviceInfo.identityString());
			// Clearing the flag here marks the request as served.
			ObdBluetoothConnector.dtcReadRequested = false;
			return true;
		} else
		// else there was an error at the first query (basic requirements)
		{
			return false;
		}
	}

	private boolean clearDtcErrors()
	{
		// The clear request is reset after sending 04, whatever the reply.
		boolean clearRequested = ObdBluetoothConnector.dtcClearRequested;
		if (clearRequested)
		{
			Logger.log("Clearing DTC Err codes...");
			// clear error codes
			sendCommand("04");
			ObdBluetoothConnector.dtcClearRequested = false;
			return true;
		} else
		{
			return false;
		}
	}

	/**
	 * Reads a reply from the BT ELM327 dongle up to the '>' prompt.
	 * 
	 * @param input
	 * @param ret
	 * @return
	 */
	public ObdResponse readResponse(InputStream input, ObdResponse ret)
	{
		// End of stream or an IOException marks the response disconnected, and the exception text
		// is appended to rawResponse. Each byte becomes one char.
		StringBuilder reply = new StringBuilder();
		try
		{
			while (true) // read until the prompt
			{
				int b = input.read();
				if (b == -1)
				{
					// end of stream: the device went away
					ret.connected = false;
					break;
				}
				char c = (char) b;
				if (c == '>')
				{
					break;
				} else
				{
					reply.append(c);
				}
			}
			// check if there's extra chars.
			if (input.available() > 0)
			{
				// Bytes already buffered after the prompt are kept in this reply rather than left
				// for the next command.
				Logger.log("warning there are more characters after the >. appending extra chars...");
				while (input.available() > 0)
				{
					reply.append((char) input.read());
				}
			}
		} catch (IOException ex)
		{
			Logger.logException(ex);
			reply.append(ex.toString());
			ret.connected = false;
		}
		ret.rawResponse = reply.toString();
		return ret;
	}

	public void cancel()
	{
		// Only clears the flag. A blocked read or the wait between connect passes is not
		// interrupted, and run() exits after its current pass.
		running = false;
	}

	@Override
	public void run()
	{
		running = true;
		// retrieve thread id
		threadId = android.os.Process.myTid();
		// This is the kernel thread id, used only in log lines.
		Logger.log("BT connect/fetch thread id " + threadId);
		// stop discovery: discovery is a heavyweight process and can slow
		// down connection attempts.
		ObdBluetoothConnector.adapter.cancelDiscovery();
		Logger.log("BT discovery cancelled");
		// Every pass reconnects and reinitializes. When runFetchLoop returns for any reason, a new
		// pass starts while running is set.
		while (running)
		{
			// try to connect to the device
			connectDevice();
			if (running && initAdapter())
			{
				if (!runFetchLoop())
				{
					// failures lead to a reconnect on the next pass.
				}
			}
		}
		Logger.log("exiting ConnectThread.run(). _isThreadRunning is " + running);
		if (ObdBluetoothConnector.statusListener != null)
		{
			ObdBluetoothConnector.statusListener.onResult(1, "BT stopped");
		}
		// Kill the socket
		if (socket != null)
		{
			// Only socket is closed here. A connected fallback socket was already moved into it.
			try
			{
				socket.close();
			} catch (IOException e)
			{
				Logger.logError("error closing BT socket", e);
			}
		}
	}
}
