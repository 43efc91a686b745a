/*
 * Manages one BLE peripheral through RxAndroidBle and runs queued commands over a single
 * characteristic, writing requests and receiving indications. connect(String, UUID) builds a
 * shared connection stream, and connect(UUID) discovers the characteristic before setting up
 * indications. Indication chunks build up in the head QueuedCommand until its frame is complete,
 * then are validated and passed to notifyResponse. The head of commandQueue is the command in
 * flight: it is resent while it reports CONTINUE and removed by executeNextCommand once notified.
 * Each send arms a timeout that feeds notifyResponse an empty frame; results reach the
 * UIMessageInterface on the UI thread.
 */
package it.infofactory.core.rxBLE.activities;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.polidea.rxandroidble.utils.ConnectionSharingAdapter;

import it.infofactory.core.ByteArrayUtils;
import it.infofactory.core.ByteUtils;
import it.infofactory.core.CommandExecutionStatus;
import it.infofactory.core.ICommand;
import it.infofactory.core.InvalidMessageException;
import it.infofactory.core.QueuedCommand;
import it.infofactory.core.ble.DeviceUtils;
import it.infofactory.core.rxBLE.commands.BLEProtocolConstants;

import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.PublishSubject;

/**
 * Implementation of the {@link IBLEActivityActions} interface with commands queuing mechanism and command response callback
 */
public class BleConnectionManager implements IBLEActivityActions {
    private static final String TAG = "if.BleConnectionManager";
    /**
     * Compile-time switch for the verbose logging branches; it also selects the last argument
     * passed to QueuedCommand.notifyResponse, 0 when true and -1 when false.
     */
    private static final boolean VERBOSE_LOG = true;

    public static final long TIMEOUT = 2000;
    public static final long RETRY_WAIT_TIME = 200;

    private RxBleDevice bleDevice;
    /**
     * Shared connection stream from prepareConnectionObservable; connect(UUID), setupIndication,
     * readCharacteristic and writeCharacteristic all subscribe to it, so connect(String, UUID) has
     * to run before any of them.
     */
    private Observable<RxBleConnection> connectionObservable;
    /**
     * Emitting on this subject ends the connection stream through takeUntil in
     * prepareConnectionObservable; disconnect() is what emits.
     */
    private PublishSubject<Void> disconnectTriggerSubject = PublishSubject.create();
    /**
     * Saved by connect(UUID) so that sendCommand writes to it and onConnectionFailure can
     * reconnect with the same characteristic.
     */
    private UUID characteristicUuid;

    /**
     * FIFO of pending commands whose head is the one awaiting a response, so the notification and
     * response paths read it with element() or peek() and only executeNextCommand removes it.
     */
    private Queue<QueuedCommand> commandQueue = new LinkedBlockingQueue<>();

    private UIMessageInterface appNotifications;
    private Activity activity;
    private int frameMaxLenght = 20;
    /**
     * Monitor held by onNotificationReceived while it appends to and inspects the head command.
     */
    private final Object lock = new Object();

    /**
     * Reconnect budget; the constructor always overwrites this default with its retryCount
     * argument.
     */
    private int MAX_RETRIES = 5;
    /**
     * Remaining reconnect attempts; onConnectionFailure reconnects and decrements while it is
     * above zero.
     */
    private int retryCount = MAX_RETRIES;

    /**
     * Stores the retry budget as both the maximum and the current count; the activity is used for
     * UI-thread hops and to obtain the RxBleClient.
     */
    public BleConnectionManager(Activity activity, UIMessageInterface appNotifications, int retryCount) {
        this.MAX_RETRIES = retryCount;
        this.retryCount = this.MAX_RETRIES;
        this.appNotifications = appNotifications;
        this.activity = activity;
    }

    /**
     * Appends one indication chunk to the in-flight command's response; a chunk arriving with an
     * empty queue is logged and dropped.
     */
    private void addNotification(byte[] notification) {
        if (commandQueue.isEmpty()) {
            Log.w(TAG, "addNotification: trying to add notification data " + DeviceUtils.printBytesinHexStr(notification) + " but command queue is empty");
            return;
        }

        commandQueue.element().addNotification(notification);
    }

    private void clearCommandsWaiting() {
        commandQueue.clear();
    }

    /**
     * Does nothing while the head has not been notified; otherwise removes it and sends the new
     * head. The recursive call then returns without removing anything unless that new head already
     * reports isNotified().
     */
    private void executeNextCommand() {

        if (VERBOSE_LOG)
            Log.v(TAG, "executeNextCommand -> Queue lenght: " + commandQueue.size());
        if (commandQueue.isEmpty()) {
            if (VERBOSE_LOG)
                Log.v(TAG, "executeNextCommand -> No other commands to execute");
            return;
        }
        if (VERBOSE_LOG)
            Log.v(TAG, "executeNextCommand -> Is command completed? " + commandQueue.element().isNotified());
        if (!commandQueue.element().isNotified()) {
            if (VERBOSE_LOG)
                Log.v(TAG, "Response not complete: do not remove command from queue");
            return;
        }
        else {
            // no more command processing so just remove current command
            commandQueue.remove();

            if (!commandQueue.isEmpty()) {
                sendCommand(commandQueue.element());
                executeNextCommand();
            }
            if (VERBOSE_LOG)
                Log.v(TAG, "executeNextCommand(post) -> Queue lenght: " + commandQueue.size());
        }
    }

    /**
     * Reads the payload size byte at POS_DATA_SIZE through ByteUtils.getIntValue;
     * validateMessageLenght calls it only after the minimum-size check has passed.
     */
    public static int getMessageDataLenght(byte[] response) {
        return ByteUtils.getIntValue(response[BLEProtocolConstants.POS_DATA_SIZE]);
    }

    /**
     * Delegates to the head command, so the queue must not be empty here: Queue.element() throws
     * NoSuchElementException on an empty queue.
     */
    private boolean isFrameCompleted() {
        return commandQueue.element().isFrameCompleted();
    }

    /**
     * establishConnection(false) connects directly rather than waiting for auto-connect;
     * ConnectionSharingAdapter lets discovery, indications, reads and writes share one connection
     * instead of each opening its own.
     */
    private Observable<RxBleConnection> prepareConnectionObservable() {
        return bleDevice
                .establishConnection(false)
                .takeUntil(disconnectTriggerSubject)
                .compose(new ConnectionSharingAdapter());

    }

    @Override
    public void connect (String mac, UUID uuidToBeConnected)
    {
        Log.i(TAG, "connect to " + mac + " with uuid: " + uuidToBeConnected);

        // Looks the device up through the RxBleClient held by BleApplication.
        bleDevice = BleApplication.getRxBleClient(activity).getBleDevice(mac);

        connectionObservable = prepareConnectionObservable();
        // Each new connection gets the full retry budget; the reconnects from onConnectionFailure
        // spend it.
        retryCount = MAX_RETRIES;

        // Delegates to connect(UUID), which the reconnect path in onConnectionFailure also calls,
        // reusing the stream built above.
        connect(uuidToBeConnected);
    }

    @Override
    public void connect (UUID uuidToBeConnected)
    {
        Log.i(TAG, "connect with uuid: " + uuidToBeConnected);

        // Saved before subscribing so that a failed discovery can still be retried with the same
        // characteristic.
        this.characteristicUuid = uuidToBeConnected;

        // Errors from discovery or the characteristic lookup reach onConnectionFailure, while
        // completion of the stream, for example after disconnect(), reaches onConnectionFinished,
        // which clears the queue.
        connectionObservable
            .flatMap(RxBleConnection::discoverServices)
            .flatMap(services -> services.getCharacteristic(uuidToBeConnected))
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe(this::onConnectionStart)
            .subscribe(characteristic -> {
                        Log.i(TAG, "connect: Connection established!");

                        // After a successful connection the remaining budget is zero, so a later
                        // error on this subscription goes straight to disconnect and
                        // onConnectionFailure; only connect(String, UUID) restores MAX_RETRIES.
                        retryCount = 0;

                        // Indication setup waits until the characteristic has been found;
                        // didConnected is sent later, once that setup emits.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setupIndication(uuidToBeConnected);
                            }
                        });
                    }
                    , this::onConnectionFailure
                    , this::onConnectionFinished);

    }

    @Override
    public void disconnect ()
    {
        Log.i(TAG, "disconnect");
        // The emitted value is ignored; any onNext makes takeUntil complete the connection for
        // every subscriber.
        disconnectTriggerSubject.onNext(null);

        // didDisconnected is reported right away, not when the link has actually closed.
        if (appNotifications != null)
            appNotifications.didDisconnected(bleDevice.getMacAddress());
    }

    @Override
    public void enqueue(ICommand command) {

        // Captured before the add so that only a command arriving at an empty queue is sent here;
        // later ones wait for executeNextCommand to send them.
        boolean emptyQueue = commandQueue.isEmpty();
        QueuedCommand cmd = new QueuedCommand(command, "", 0);
        commandQueue.add(cmd);

        if (emptyQueue) {
            if (VERBOSE_LOG)
                Log.v(TAG, "enqueueCommand -> Empty queue command -> executing asap");
            // sendCommand arms the timeout from the command's getCommandTimeout before writing.
            sendCommand(command);
        }

        if (VERBOSE_LOG)
            Log.v(TAG, "enqueueCommand(post) -> Queue lenght: " + commandQueue.size());
    }

    @Override
    public RxBleDevice getDevice ()
    {
        return bleDevice;
    }

    @Override
    public boolean isConnected() {
        // Null until connect(String, UUID) has run.
        if (bleDevice == null)
            return false;

        return (bleDevice.getConnectionState() == RxBleConnection.RxBleConnectionState.CONNECTED);
    }

    /**
     * This class accepts every device type byte; subclasses may override it.
     */
    protected boolean isValidDeviceType(byte device) {
        return true;
    }

    @Override
    public void notificationHasBeenSetUp ()
    {
        // Called from the doOnNext in setupIndication once the indication subscription is in
        // place.
        Log.i(TAG, "notificationHasBeenSetUp: sending didConnected to Activity");

        if (appNotifications != null)
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    appNotifications.didConnected(bleDevice.getMacAddress());
                }
            });
    }

    /**
     * Cycle through command sequences.
     * @param notifyBytes the response value received
     */
    public void notifyResponse(byte[] notifyBytes) {
        if (VERBOSE_LOG) Log.d(TAG, "Notifying response with response: " + ByteArrayUtils.printBytesinHexStr(notifyBytes));
        // Any response cancels the pending timeout; the timeout runnable itself calls here with an
        // empty array.
        mCommandTimeoutHandler.removeCallbacks(mCommandTimeoutRunnable);

        if (!commandQueue.isEmpty()) {
            // The head command interprets the frame and returns CONTINUE, FAILED or SUCCESS.
            final CommandExecutionStatus response = commandQueue.element().notifyResponse(notifyBytes, bleDevice.getMacAddress(), VERBOSE_LOG == true ? 0 : -1);
            if (response == CommandExecutionStatus.CONTINUE) {
                if (VERBOSE_LOG) Log.v(TAG, "enqueueCommand -> Empty queue command -> executing asap");
                if (commandQueue.element().notifyProgress() && appNotifications != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (characteristicUuid != null)
                                characteristicUuid.toString();
                            appNotifications.onCommandProgress(bleDevice.getMacAddress()
                                    , commandQueue.element().getCommandAction(),
                                notifyBytes, commandQueue.element().getCurrCommandIndex(),commandQueue.element().getNumOfCommandsToExecute() );
                        }
                    });
                }
                // Blocks the calling thread for 100 ms before the head is written again.
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                // The head stays queued and is written again, which also arms a new timeout.
                if (commandQueue != null && commandQueue.size() > 0)
                    sendCommand(commandQueue.element());

            } else if (response == CommandExecutionStatus.FAILED) {
                // Failure is only reported to the UI here; whether the command leaves the queue
                // depends on its isNotified() in executeNextCommand.
                if (appNotifications != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            appNotifications.onCommandFailed(bleDevice.getMacAddress(),
                                    commandQueue.element().getCommandFailed(),
                                    notifyBytes);
                        }
                    });
                }
            } else if (response == CommandExecutionStatus.SUCCESS) {
                if (appNotifications != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            appNotifications.onCommandSuccessiful(bleDevice.getMacAddress(),
                                commandQueue.element().getCommandSuccess(),
                                    notifyBytes);
                        }
                    });
                }
            }
            // Runs for every status, so a notified head is dropped and the next command sent
            // whether it succeeded or failed.
            executeNextCommand();
        }
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the manager, so
     * the timeout runs on that thread.
     */
    Handler mCommandTimeoutHandler = new Handler();
    /**
     * Fires after the head command's timeout and feeds notifyResponse an empty frame, so the head
     * command decides the resulting status as for any other response.
     */
    Runnable mCommandTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (commandQueue == null || commandQueue.size() <= 0 || commandQueue.element() == null)
                Log.w(TAG, "Command execution timeout EVENT but no command in queue");
            else
                Log.w(TAG, "Command execution timeout EVENT after " + commandQueue.element().getCommandTimeout());
            notifyResponse(new byte[0]);
        }
    };

    /**
     * Retries the connection while retries are left, otherwise disconnects and
     * notifies the connection failure.
     *
     * @param connectionError the error that made the connection fail
     */
    @Override
    public void onConnectionFailure (Throwable connectionError)
    {
        Log.e(TAG, "onConnectionFailure: " + connectionError.getMessage(), connectionError);

        // Example with MAX_RETRIES 3: failures reconnect with 2, 1 and then 0 retries left, and
        // the fourth failure disconnects and reports.
        if (retryCount > 0) {
            retryCount--;
            Log.d(TAG, "onConnectionFailure: Number of retry left [" + retryCount + "/" + MAX_RETRIES + "]");
            // The reconnect reuses the existing connectionObservable; it does not look the device
            // up again.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (characteristicUuid != null)
                        connect(characteristicUuid);
                    else
                        Log.w(TAG, "onConnectionFailure: unable to reconnect, NULL characteristic");
                }
            });
        }
        else {
            Log.e(TAG, "onConnectionFailure: MAX_RETRY count reached!");
            // disconnect() sends didDisconnected before onConnectionFailure is delivered.
            disconnect();
            if (appNotifications != null)
                appNotifications.onConnectionFailure(bleDevice.getMacAddress(), connectionError);
        }
    }

    @Override
    public void onConnectionFinished ()
    {
        Log.i(TAG, "onConnectionFinished: FORSE QUESTO VIENE CHIAMATO QUANDO LA CONNESSIONE è CHIUSA!!!");

        Log.i(TAG, "onConnectionFinished: clearing commands queue.");
        // Pending commands are dropped when the connection stream ends, so a command enqueued
        // afterwards finds an empty queue and is sent at once.
        clearCommandsWaiting();
    }

    @Override
    public void onConnectionStart ()
    {
        Log.i(TAG, "onConnectionStart");
    }

    /**
     * Adds the notification data to the response of the pending command and, once the
     * frame is complete, validates it and notifies the response.
     *
     * @param notificationBytes byte array notification data
     */
    @Override
    public void onNotificationReceived(final byte[] notificationBytes)
    {
        Log.i(TAG, "onNotificationReceived");

        synchronized(lock) {

            if (VERBOSE_LOG)
                Log.v(TAG, "Notification received for uuid " + characteristicUuid + " value: " + DeviceUtils.printBytesinHexStr(notificationBytes));

            // peek() is used here because element() would throw on an empty queue.
            if (commandQueue.peek() != null) {

                addNotification(notificationBytes);
                boolean isFrameComplete = isFrameCompleted();
                if (isFrameComplete) {

                    Log.d(TAG, "didReceivedMessage: for address " + bleDevice.getMacAddress() + " value " + ByteArrayUtils.printBytesinHexStr(notificationBytes));
                    try {
                        // getResponse() returns all chunks gathered for the head command, not just
                        // this notification.
                        final byte[] responseFrame = commandQueue.element().getResponse();
                        validateMessage(responseFrame);
                        // Only a valid frame reaches notifyResponse; an invalid one is logged, and
                        // the head keeps its armed timeout, which later delivers an empty frame.
                        notifyResponse(responseFrame);
                    }
                    catch (InvalidMessageException e) {
                        Log.e(TAG, "Discarding invalid message " + e.getMessage(), e);
                    }
                }
                else {
                    Log.d(TAG, "onNotificationReceived: incomplete response " + ByteArrayUtils.printBytesinHexStr(commandQueue.element().getResponse()));
                }
            }
            else {
                Log.d(TAG, "onNotificationReceived: incomplete response ");
            }
        }
    }

    @Override
    public void onNotificationSetupFailure (Throwable throwable)
    {
        Log.i(TAG, "onNotificationSetupFailure: " + throwable.getMessage(), throwable);
    }

    @Override
    public void onReadFailure (Throwable throwable)
    {
        Log.e(TAG, "onReadFailure: read error: " + throwable.getMessage(), throwable);
    }


    @Override
    public void onReadSuccess (final UUID characteristicUuid, byte[] data)
    {
        Log.i(TAG, "onReadSuccess: read " + ByteArrayUtils.printBytesinHexStr(data) + " from " + characteristicUuid);
    }

    @Override
    public void onWriteFailure (Throwable throwable)
    {
        Log.e(TAG, "onWriteFailure: write error: " + throwable.getMessage(), throwable);
    }

    @Override
    public void onWriteSuccess (byte[] writtenBytes)
    {
        Log.i(TAG, "onWriteSuccess: wrote " + ByteArrayUtils.printBytesinHexStr(writtenBytes));
    }

    @Override
    public void readCharacteristic (UUID characteristicUuid)
    {
        Log.d(TAG, "reading characterisctic " + characteristicUuid);

        // When not connected the read is skipped and reported as a connection failure with a null
        // throwable.
        if (isConnected()) {
            connectionObservable
                .flatMap(rxBleConnection -> rxBleConnection.readCharacteristic(characteristicUuid))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bytes -> onReadSuccess(characteristicUuid, bytes), this::onReadFailure);
        } else {
            Log.e(TAG, "Error in read characteristic " + characteristicUuid + ": device not connected");
            if (appNotifications != null)
                appNotifications.onConnectionFailure(bleDevice.getMacAddress(), null);
        }
    }

    /**
     *
     * @param command the command to send to the device
     */
    protected void sendCommand(final ICommand command) {
        // The timeout is armed before the write is posted to the UI thread, so the wait includes
        // the write itself; the next notifyResponse cancels it.
        mCommandTimeoutHandler.postDelayed(mCommandTimeoutRunnable, command.getCommandTimeout());
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Writes to the saved characteristicUuid, the same characteristic that indications
                // arrive on.
                writeCharacteristic(characteristicUuid, command.getCommand());
            }
        });
    }

    // Subscribe to notifications
    @Override
    public void setupIndication (UUID characteristicUuid)
    {
        Log.i(TAG, "setupIndication");

        // Nothing is subscribed when the device is not connected, so no indications and no
        // didConnected follow.
        if (isConnected()) {
            // setupIndication emits an inner stream of notifications: doOnNext signals that setup
            // is done, then flatMap forwards each notification byte array to
            // onNotificationReceived on the main thread.
            connectionObservable
                    .flatMap(rxBleConnection -> rxBleConnection.setupIndication(characteristicUuid))
                    .doOnNext(notificationObservable -> activity.runOnUiThread(this::notificationHasBeenSetUp))
                    .flatMap(notificationObservable -> notificationObservable)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onNotificationReceived, this::onNotificationSetupFailure);
        }
    }

    /**
     * Validates the frame length, the start byte (0x02), the end byte (0x03) and the checksum.
     *
     * @param notificationBytes the complete response frame
     */
    protected void validateMessage(byte [] notificationBytes) throws InvalidMessageException {

        // Length is checked first, so the start and end bytes below are read from a frame that
        // already meets the expected size.
        validateMessageLenght (notificationBytes);

        if (notificationBytes[0] != BLEProtocolConstants.START_BYTE) {
            throw new InvalidMessageException("Invalid message start byte " + ByteUtils.hexToString(notificationBytes[0]));
        }
        else if (notificationBytes[notificationBytes.length - 1] != BLEProtocolConstants.END_BYTE) {
            throw new InvalidMessageException("Invalid message end byte " + ByteUtils.hexToString(notificationBytes[notificationBytes.length - 1]));
        }

        // The checksum is checked over the full frame length, after the framing bytes have passed.
        ByteArrayUtils.validateChecksumOrThrow(notificationBytes, notificationBytes.length);

        Log.d(TAG, "Message " + ByteArrayUtils.printBytesinHexStr(notificationBytes) + " is valid");
    }

    protected void validateMessageLenght (byte [] notificationBytes) throws InvalidMessageException {

        // There are three cases: a frame shorter than MIN_SIZE_FOR_MSG_WITHOUT_PAYLOAD is
        // rejected; a frame whose command id marks a payload must be exactly
        // MIN_SIZE_FOR_MSG_WITH_PAYLOAD plus its size byte, so a size byte of 4 needs
        // MIN_SIZE_FOR_MSG_WITH_PAYLOAD + 4 bytes; any other frame must be exactly the minimum
        // size.
        if (notificationBytes.length < BLEProtocolConstants.MIN_SIZE_FOR_MSG_WITHOUT_PAYLOAD) {
            throw new InvalidMessageException("Invalid message lenght: expected>" + BLEProtocolConstants.MIN_SIZE_FOR_MSG_WITHOUT_PAYLOAD + " but founded=[" + notificationBytes.length + "]");
        }
        else if (ByteArrayUtils.responseWithPayload(notificationBytes, BLEProtocolConstants.POS_COMMAND_ID)) {
            int dataSize = getMessageDataLenght(notificationBytes);
            if (notificationBytes.length != (BLEProtocolConstants.MIN_SIZE_FOR_MSG_WITH_PAYLOAD + dataSize))
                throw new InvalidMessageException("Invalid message lenght: expected=[" + (BLEProtocolConstants.MIN_SIZE_FOR_MSG_WITH_PAYLOAD + dataSize) + "] but founded=[" + notificationBytes.length + "]");
        }
        else if (notificationBytes.length !=  BLEProtocolConstants.MIN_SIZE_FOR_MSG_WITHOUT_PAYLOAD) {
            throw new InvalidMessageException("Invalid message lenght: expected=[" + BLEProtocolConstants.MIN_SIZE_FOR_MSG_WITHOUT_PAYLOAD + "] but founded=[" + notificationBytes.length + "]");
        }
    }

    @Override
    public void writeCharacteristic (UUID characteristicUuid, byte[] data)
    {
        Log.i(TAG, "writeCharacteristic: writing " + ByteArrayUtils.printBytesinHexStr(data));

        // Like readCharacteristic, a write while disconnected is reported as a connection failure
        // with a null throwable instead of being attempted.
        if (isConnected()) {
            connectionObservable
                .flatMap(rxBleConnection -> rxBleConnection.writeCharacteristic(characteristicUuid, data))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onWriteSuccess, this::onWriteFailure);
        } else {
            Log.e(TAG, "Error in write " + ByteArrayUtils.printBytesinHexStr(data) + ": device not connected");
            if (appNotifications != null)
                appNotifications.onConnectionFailure(bleDevice.getMacAddress(), null);
        }
    }
}
