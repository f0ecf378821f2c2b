package de.eq3.cbcs.lib.nrjavaserialdevice;

import de.eq3.cbcs.lib.commdevice.CommDeviceException;
import de.eq3.cbcs.lib.commdevice.ICommDevice;
import de.eq3.cbcs.lib.commdevice.IDataFrameReceivedListener;
import de.eq3.cbcs.lib.nrjavaserialdevice.internal.SerialFrameDecoder;
import de.eq3.cbcs.lib.nrjavaserialdevice.internal.SerialFrameEncoder;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * The SerialCommDevice is a concrete communication interface to read commands
 * from a serial port.
 *
 */
public class SerialCommDevice implements ICommDevice, SerialPortEventListener {

	/**
	 * Our logger.
	 */
	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(SerialCommDevice.class);

	/**
	 * The error message template when some exception occurs while trying to open a serial port.
	 */
	private final static String ERROR_MESSAGE_TEMPLATE = "Exception while trying to open serial port.";
	
	/**
	 * The serial port reference
	 */
	private SerialPort _serialPort;

	/**
	 * Flag "connected"
	 */
	private boolean _connected = false;

	/**
	 * The name of the serial port to connect to.
	 * E.g. "COM1" or "ttyUSB0"
	 */
	private String _port;

	/**
	 * A reference to the frame decoder
	 */
	private SerialFrameDecoder _serialDecoder;

	/**
	 * A reference to the frame encoder
	 */
	private SerialFrameEncoder _serialEncoder;
	
	/**
	 * The stream to write to
	 */
	private OutputStream _outputStream;
	
	/**
	 * The stream to read from
	 */
	private InputStream _inputStream;

	/**
	 * Constructor.
	 *
	 * @param port The name of the serial port to connect to. E.g. "COM1" or "ttyUSB0"
	 * @throws Exception
	 */
	public SerialCommDevice(String port) throws Exception {

		_port = port;
		_serialDecoder = new SerialFrameDecoder();
        _serialEncoder = new SerialFrameEncoder();
	}

	/**
	 * Constructor
	 *
	 * @param serialPort The already opened serial port to connect to.
	 * @throws Exception
	 */
	public SerialCommDevice(SerialPort serialPort) throws Exception {
		// The port name is taken from the supplied port so that open() can reopen it by name after
		// close() has cleared _serialPort.
		this(serialPort.getName());

		// The supplied port is stored as is. open() does not open it again, but sets it up.
		_serialPort = serialPort;
    }

	/**
	 * Sets the AccessPoint ID
	 * @param accessPointId
	 */
	public void setAccessPointId(String accessPointId)
	{
		_serialDecoder.setAccessPointID(accessPointId);
	}

	/* (non-Javadoc)
	 * @see de.eq3.cbcs.lib.commdevice.ICommDevice#isOpened()
	 */
	@Override
	public boolean isOpened() {
		return _connected;
	}

	/* (non-Javadoc)
	 * @see de.eq3.cbcs.lib.commdevice.ICommDevice#close()
	 */
	@Override
	public void close() {
		// The flag is cleared first, so isOpened() is false even when no port was held.
		_connected = false;

		if(_serialPort != null)
		{
			_serialPort.close();
			_serialPort = null;
		}
	}

	/* (non-Javadoc)
	 * @see de.eq3.cbcs.lib.commdevice.ICommDevice#write(java.lang.String, java.nio.ByteBuffer)
	 */
	@Override
	public void write(String accessPointId, ByteBuffer data) throws CommDeviceException {

		try {
		    byte[] writeData = _serialEncoder.Encode(data);
		    _outputStream.write(writeData);
			return;
		} catch (IOException e) {

			logger.warn("SerialPortException while writing to port:", e);
			// Only the message is passed on. The stack trace is in the warning logged above.
			throw new CommDeviceException(e.getMessage());
		}

	}	

	/* (non-Javadoc)
	 * @see de.eq3.cbcs.lib.commdevice.ICommDevice#open()
	 */
	@Override
	public void open() throws Exception {
		// Calling open() while connected does nothing. After close() sets the port to null,
		// the next open() looks it up again by _port.
		if (_serialPort == null) {

			try {
				CommPortIdentifier ident = CommPortIdentifier.getPortIdentifier(_port);

				// "crRFD" is the owner name recorded for the port. The call waits up to 2000 ms
				// for a busy port before PortInUseException is thrown.
				CommPort port = ident.open("crRFD", 2000);

				if (port instanceof SerialPort) {
					_serialPort = (SerialPort) port;
				} else {
					throw new CommDeviceException(ERROR_MESSAGE_TEMPLATE
                            + " Port is not a serial port: " + _port);
				}				
			} catch (NoSuchPortException e) {
				throw new CommDeviceException(ERROR_MESSAGE_TEMPLATE
                        + " Check configured port '" + _port + "'", e);
			} catch (PortInUseException e) {
				throw new CommDeviceException(ERROR_MESSAGE_TEMPLATE, e);
			} catch(NoSuchMethodError e) {
				// NoSuchMethodError is an Error, not an Exception. It is raised when the loaded
				// gnu.io classes lack a method this code links against, so it is wrapped with a
				// hint about the library.
				throw new CommDeviceException(ERROR_MESSAGE_TEMPLATE
                		+ " Check use of correct RX/TX library.", e);
			}
		}
		if (!_connected) {
			// A port whose setup fails is closed, so that the next open() starts anew.
			try {
				// Reads on the port return after 100 ms with no data instead of blocking without end.
				_serialPort.enableReceiveTimeout(100);
				// 115200 baud, 8 data bits, 1 stop bit, no parity.
				_serialPort.setSerialPortParams(115200, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);

				// The listener is registered before data-available notification is switched on,
				// because the notification is delivered through it.
				_serialPort.addEventListener(this);
				_serialPort.notifyOnDataAvailable(true);

				_inputStream = _serialPort.getInputStream();
				_outputStream = _serialPort.getOutputStream();
			} catch (Exception e) {
				close();
				throw e;
			}

			_connected = true;
		}
	}

	/* (non-Javadoc)
	 * @see gnu.io.SerialPortEventListener#serialEvent(gnu.io.SerialPortEvent)
	 */
	@Override
	public void serialEvent(SerialPortEvent ev) {

		switch (ev.getEventType()) {
		case SerialPortEvent.DATA_AVAILABLE: {
            // At most 150 bytes are taken per event; the rest stay in the port for the next event.
            // For example, reads of 40 and then 30 bytes give start = 70.
            byte[] data = new byte[150];

            try {
                int num = 0;
                int start = 0;
                while (_inputStream.available() > 0 && start < data.length) {
                    num = _inputStream.read(data, start, data.length - start);
                    
                    start += num;
                }

                // received bytes
                java.nio.ByteBuffer buffer = java.nio.ByteBuffer.allocate(start);
                buffer.put(data, 0, start);
                data = buffer.array();
                _serialDecoder.OnDataReceived(data);
            } catch (IOException e) {

                // The error is only logged, so the event thread keeps running and later events are
                // still handled.
                logger.error("Error while reading from serial port:", e);
            }
		}
		break;

		default:
			break;
		}

	}

	/* (non-Javadoc)
	 * @see de.eq3.cbcs.lib.commdevice.ICommDevice#addDataFrameReceivedListener(de.eq3.cbcs.lib.commdevice.IDataFrameReceivedListener)
	 */
	@Override
	public void addDataFrameReceivedListener(IDataFrameReceivedListener listener) {
		// Listeners are held by the decoder, which is created once in the constructor, so they
		// stay registered across close() and open().
		_serialDecoder.addFrameReceivedListner(listener);

	}

	/* (non-Javadoc)
	 * @see de.eq3.cbcs.lib.commdevice.ICommDevice#removeDataFrameReceivedListener(de.eq3.cbcs.lib.commdevice.IDataFrameReceivedListener)
	 */
	@Override
	public void removeDataFrameReceivedListener(IDataFrameReceivedListener listener) {
		_serialDecoder.removeFrameReceivedListener(listener);

	}

}
