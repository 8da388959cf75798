/*
 * Decodes ADPCM packets received over Bluetooth and streams encoded audio back to the peripheral.
 * processPacket follows a 4-bit sequence number with a two-state machine. A gap sends a codec
 * reset request, and packets are then dropped until one arrives with bit 7 of its first byte set;
 * at that point the decoders are reinitialized. handlePacket decodes full-length packets into
 * audio samples, plus ECG samples for DuoADPCMManager, and hands them to the output listener and
 * the recording manager. A shorter packet during streaming instead queues four outbound sends on
 * mLibCore.handler. primeDeviceAudioPlayback starts that outbound stream, and all queued sends
 * share the sequence number, file position and retry count through that one handler.
 */
package com.dorsazo.library;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.dorsazo.library.blessed.BluetoothPeripheral;
import com.dorsazo.library.interfaces.EDPeripheralOutputDataPointListener;
import com.dorsazo.library.interfaces.EDPeripheralSignalQualityListener;

import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Locale;

public class ADPCMManager
{
    /**
     * Set true only by a task queued after the priming sends, so short packets arriving earlier
     * trigger no replies; stopStreaming clears it.
     */
    public boolean isStreaming = false;
    /**
     * Gates decoding in handlePacket. It turns true when a codec reset response is seen and false
     * in stopStreaming, and while false, sendCodecReset also reinitializes the decoders.
     */
    public boolean isRendering;
    /** Write type of the audio characteristic; DuoADPCMManager sets the default type. */
    protected int audioCharacteristicWriteType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;

    protected EDLibCore mLibCore;
    /**
     * Audio and ECG each keep their own codec instance so their adaptive state evolves separately;
     * initializeDecoders resets both decoders together.
     */
    private EDLibEncoder mAudioDecoder;
    private EDLibEncoder mAudioEncoder;
    private EDLibEncoder mECGDecoder;
    private EDLibEncoder mECGEncoder;

    /**
     * -1 means no packet has been seen yet, so processPacket accepts whatever sequence number
     * comes first.
     */
    protected byte lastSequenceNumber = -1;
    protected long missedPackets = 0;
    protected long codecResetsSent = 0;
    protected long codecResetsReceived = 0;
    protected long contiguousPackets = 0;
    protected ADPCMManagerState state = ADPCMManagerState.NORMAL;
    /**
     * Time of the latest reset request; a reset still unanswered after the 2000 ms threshold is
     * sent again.
     */
    private long lastCodecResetSentTimeInMillis = 0;
    private int codecResetWaitTimeThresholdInMillis = 2000;


    private int counter = 0;

    public ADPCMManager(EDLibCore libCore)
    {
        mLibCore = libCore;
        mAudioDecoder = new EDLibEncoder();
        mAudioEncoder = new EDLibEncoder();
        mECGDecoder = new EDLibEncoder();
        mECGEncoder = new EDLibEncoder();
        isRendering = false;
    }

    /**
     * Only the audio encoder is reset; primeDeviceAudioPlayback calls this so every playback
     * starts from fresh encoder state.
     */
    public void initializeEncoders()
    {
        mAudioEncoder.initialize();
    }

    public void initializeDecoders()
    {
        mAudioDecoder.initialize();
        mECGDecoder.initialize();
    }

    public byte[] encodeAudioPacket(int[] packet)
    {
        return mAudioEncoder.encode(packet);
    }

    private EDRecordStreamManager recordingManager;

    public void setRecordingManager(EDRecordStreamManager mgr)
    {
        recordingManager = mgr;
    }

    /**
     * Adopts the reset packet's sequence number as the new baseline, so the next expected number
     * is its successor.
     */
    protected void resetADPCMCounters(byte sequenceNumber)
    {
        codecResetsReceived++;
        lastSequenceNumber = sequenceNumber;
    }

    public String getStats()
    {
        return String.format(Locale.ENGLISH,"contiguousPackets=%d\nmissedPackets=%d\ncodecResetSent=%d\ncodecResetsRecevied=%d",
                contiguousPackets,
                missedPackets,
                codecResetsSent,
                codecResetsReceived);
    }

    public void receivePacket(ADPCMPacket packet, BluetoothPeripheral peripheral)
    {
        // subclasses implement how the packet is processed
    }
    /**
     * Defaults read by handlePacket and decodePacket: the length decides between decoding and
     * streaming replies, the audio gain is an integer sample multiplier, and the ECG gain a float
     * multiplier applied after the ECG filter.
     */
    public int getPacketLength(){return 0;}
    public int getPacketAudioGain(){return 0;}
    public float getPacketECGGain(){return 1.6f;}

    /**
     * Subclasses pass the packet's sequence number and the offset of its 16 audio bytes. In
     * NORMAL, the number must equal expectedSequenceNumber(): after 15, only 0 is accepted.
     */
    protected final void processPacket(ADPCMPacket packet, byte sequenceNumber, int startIndex, BluetoothPeripheral peripheral)
    {
        switch (state)
        {
            case NORMAL:
            {
                // The first packet ever sets the baseline and is handled without a sequence check.
                if (lastSequenceNumber == -1)
                {
                    contiguousPackets++;
                    lastSequenceNumber = sequenceNumber;

                    handlePacket(sequenceNumber, startIndex, packet, peripheral);
                }
                else if (expectedSequenceNumber() != sequenceNumber)
                {
                    // missed a frame - let's reset our codec
                    missedPackets++;
                    // Example: last number 7, so 8 is expected; if 10 arrives, the loss is
                    // counted, a reset naming 7 is sent, and the state switches. The packet is
                    // dropped, signal quality reports weak, and lastSequenceNumber stays 7.
                    sendCodecReset(lastSequenceNumber);
                    state = ADPCMManagerState.CODEC_RESET_REQUESTED;
                    codecResetsSent++;

                    EDPeripheralSignalQualityListener signalQualityListener = mLibCore.getSignalQualityListener();
                    if (null != signalQualityListener) signalQualityListener.deviceUpdatedSignalQuality(EDLibCore.EDSignalQuality.EDSignalQualityWeak);


                    // after we are requesting a codec reset - this packet is then discarded
                    // since we probably won't be able to extract info out of it - and even if we do - we are missing pieces of it
                }
                else
                {
                    // In-order packet: it is decoded and signal quality reports good.
                    contiguousPackets++;
                    handlePacket(sequenceNumber, startIndex, packet, peripheral);

                    EDPeripheralSignalQualityListener signalQualityListener = mLibCore.getSignalQualityListener();
                    if (null != signalQualityListener) signalQualityListener.deviceUpdatedSignalQuality(EDLibCore.EDSignalQuality.EDSignalQualityGood);
                }
            }
            break;

            case CODEC_RESET_REQUESTED:
            {
                // Any packet whose first byte has bit 7 set ends the wait, whatever its sequence
                // number.
                if (isCodecResetResponse(packet.bytes))
                {
                    // Counters reset and decoders reinitialize before handlePacket, so this packet
                    // decodes from fresh codec state. isRendering must already be true or
                    // handlePacket would skip the decode.
                    resetADPCMCounters(sequenceNumber);
                    initializeDecoders();

                    isRendering = true;

                    handlePacket(sequenceNumber, startIndex, packet, peripheral);

                    state = ADPCMManagerState.NORMAL;
                }
                else
                {
                    // Resends at most once per 2000 ms, because sendCodecReset refreshes the
                    // timestamp; resends are not added to codecResetsSent.
                    if (System.currentTimeMillis() - lastCodecResetSentTimeInMillis > codecResetWaitTimeThresholdInMillis)
                    {
                        Log.d(getClass().getSimpleName(), "haven't received codec reset response in " + codecResetWaitTimeThresholdInMillis + " ms - sending another");
                        sendCodecReset(lastSequenceNumber);
                    }
                    // still waiting for the codec reset response - discard packet
                }
            }
            break;
        }
    }

    private void handlePacket(byte sequenceNumber, int startIndex, ADPCMPacket packet, BluetoothPeripheral peripheral)
    {
        // Recorded even for packets that end up neither decoded nor answered.
        lastSequenceNumber = sequenceNumber;
        int length = getPacketLength();
        // Only packets of exactly the subclass length carry audio to decode; a reset flag here
        // also reinitializes the decoders mid-stream.
        if (packet.bytes.length == length)
        {
            // regular ADPCM packet
            if (isCodecResetResponse(packet.bytes))
            {
                resetADPCMCounters(sequenceNumber);
                Log.d("ADPCMManager", "Received Codec Reset");
                isRendering = true;
                initializeDecoders();
            }

            // Until the first reset response sets isRendering, full packets are tracked but not
            // decoded.
            if (isRendering)
            {
                decodePacket(packet.bytes, startIndex);
            }
        }
        else if(packet.bytes.length < length && isStreaming)
        {
            // streaming type
            // send audio
            for (int i = 0 ; i < 4 ; i++){
                // Each short packet queues four sends. Mode 2 sends pre-encoded chunks from the
                // file streamer, and any other mode encodes samples read from the cached file.
                mLibCore.handler.post(() -> {
                    if (EDLibFileStreamer.getInstance().getMode() == 2) sendAudioPacketByte(peripheral, false);
                    else sendAudioPacket(peripheral, false);
                });
            }
        }
    }

    /**
     * The chunk must already be 16 encoded bytes; any other length sends nothing and leaves the
     * sequence number unchanged.
     */
    private void sendAudioPacketByte(BluetoothPeripheral peripheral, boolean resetDecoder)
    {
        byte[] audioPacket = EDLibFileStreamer.getInstance().getStreamContent();

        if (audioPacket.length != 16) return;

        byte[] finalPacket = createAudioPacketFromSourcePacket(audioPacket, resetDecoder);

        sendPacketInternal(peripheral, finalPacket);

    }

    private void sendAudioPacket(BluetoothPeripheral peripheral, boolean resetDecoder)
    {
        if (resetDecoder)
        {
            try
            {
                // Rewinds to the starting sample: the offset skips 44 bytes and then two bytes per
                // sample, so index 100 seeks to byte 244.
                mWriteFileStream.seek(mStreamingIndex * 2 + 44);
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }

        int[] packetContent =  getStreamPacket();

        // Null means the file is near its end or unreadable; getStreamPacket has already stopped
        // streaming.
        if (packetContent == null) return;

        byte[] audioPacket = encodeAudioPacket(packetContent);

        // The payload must fill bytes 4 to 19 of the 20-byte packet exactly.
        if (audioPacket.length != 16) return;

        final byte[] finalPacket = createAudioPacketFromSourcePacket(audioPacket, resetDecoder);

        sendPacketInternal(peripheral, finalPacket);
    }

    /**
     * Writes to the fixed service and characteristic with audioCharacteristicWriteType. If the
     * characteristic is missing, the packet is dropped with a log and the sequence number stays
     * the same.
     */
    private void sendPacketInternal(BluetoothPeripheral peripheral, final byte[] packet)
    {
        BluetoothGattCharacteristic characteristic = peripheral.getCharacteristic(EDLibCore.CORE_DUO_SVC_UUID, EDLibCore.CORE_DUO_CHAR_UUID);
        if (characteristic != null)
        {
            // The header already holds the sequence number, so a retry resends the same bytes
            // ahead of any queued work, and the number moves on only once they are sent. After 20
            // failed retries streaming stops.
            if (!peripheral.writeCharacteristic(characteristic, packet, audioCharacteristicWriteType))
            {
                Log.e("Streaming_SEND", "failed sending audio packet to device - retrying");
                if (++mSendRetries <= 20) mLibCore.handler.postAtFrontOfQueue(() -> sendPacketInternal(peripheral, packet));
                else stopStreaming();
            }
            else
            {
                mSendRetries = 0;
                Log.e("Streaming_SEND", "sent audio packet to device");
                incSequenceNumber();
            }
        }
        else
        {
            Log.e("Streaming_SEND", "no characteristic");
        }
    }

    /**
     * Outbound sequence number from 0 to 15; createAudioPacketFromSourcePacket packs it into the
     * header.
     */
    private int mSequenceNumber;
    private int mSendRetries;
    /**
     * Sample index where file playback begins; it is reused when a send asks to reset the decoder.
     */
    private int mStreamingIndex;
    private RandomAccessFile mWriteFileStream;

    public int getSequenceNumber()
    {return mSequenceNumber;}

    /**
     * Wraps modulo 16, so 15 becomes 0.
     */
    public void incSequenceNumber()
    {mSequenceNumber = (mSequenceNumber+1)%16;}

    /**
     * Resets the sequence number to 0 and the audio encoder, then queues one send with the reset
     * flag and three without. Setting isStreaming is queued last, so the four priming sends run
     * first. Modes other than 1 and 2 queue only the flag. Opening or seeking the file can throw
     * to the caller.
     */
    public void primeDeviceAudioPlayback(BluetoothPeripheral peripheral, int streamingIndex) throws Exception
    {
        mSequenceNumber = 0;
        initializeEncoders();
        mStreamingIndex = streamingIndex;

        if (EDLibFileStreamer.getInstance().getMode() == 1)
        {
            // Opened read-only; stopStreaming closes it.
            mWriteFileStream = new RandomAccessFile(EDLibFileStreamer.getInstance().getFileCached(), "r");
            mWriteFileStream.seek(mStreamingIndex * 2 + 44);

            mLibCore.handler.post(() -> sendAudioPacket(peripheral, true));

            for (int i = 0 ; i < 3 ; i++)
                mLibCore.handler.post(() -> sendAudioPacket(peripheral, false));
        }

        else if (EDLibFileStreamer.getInstance().getMode() == 2)
        {
            mLibCore.handler.post(() -> sendAudioPacketByte(peripheral, true));

            for (int i = 0 ; i < 3 ; i++)
                mLibCore.handler.post(() -> sendAudioPacketByte(peripheral, false));

        }

        mLibCore.handler.post(() -> isStreaming = true);
    }

    /**
     * Builds a 4-byte header followed by the 16-byte payload. Peripheral types other than the two
     * handled leave the header all zero.
     */
    private byte[] createAudioPacketFromSourcePacket(final byte[] audioPacket, boolean resetDecoder)
    {
        byte[] packet = new byte[20];
        EDLibCore.PeripheralType type = mLibCore.getPeripheralType();

        if (type == EDLibCore.PeripheralType.EkoCore)
        {
            if (resetDecoder)
                packet[0] = (byte) 0x80;
            else
                packet[0] = 0x00;

            // Sequence number in bits 3 to 6 of byte 1: 5 gives 0x28 and 15 gives 0x78. Bit 7 of
            // byte 0 carries the reset flag.
            packet[1] = (byte) ((mSequenceNumber << 3) & 0x78);
            packet[2] = 0x00;
            packet[3] = 0x00;
        }
        else if (type == EDLibCore.PeripheralType.EkoDuo)
        {
            if (resetDecoder)
                packet[0] = (byte) 0x80;
            else
                packet[0] = 0x00;

            // Sequence number in the low four bits of byte 0, beside the reset flag: 5 with reset
            // gives 0x85.
            packet[0] |= mSequenceNumber;
            packet[1] = 0x00;
            packet[2] = 0x00;
            packet[3] = 0x00;
        }

        System.arraycopy(audioPacket, 0, packet, 4, audioPacket.length);

        return packet;
    }

    /**
     * Reads 32 samples, 64 bytes, per packet. Streaming stops when 64 or fewer bytes remain, so a
     * file with exactly 64 bytes left sends nothing more.
     */
    private int[] getStreamPacket()
    {
        try
        {
            if (mWriteFileStream.length() - mWriteFileStream.getFilePointer() <= 64)
            {
                stopStreaming();
                return null;
            }
        }
        catch (Exception e)
        {
            stopStreaming();
            return null;
        }

        int ret[] = new int[32];
        for (int i = 0 ; i < 32 ; i++)
        {
            try
            {
                byte[] b = new byte[2];
                mWriteFileStream.read(b);
                // Little-endian signed 16-bit: bytes 0x34,0x12 give 0x1234 and 0xFF,0xFF give -1.
                ret[i] = (short) (((b[1]&0xFF)<<8)|(b[0]&0xFF));
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * Always stops rendering; closing the file and telling the core happen only while streaming is
     * active.
     */
    public void stopStreaming()
    {
        isRendering = false;

        if (isStreaming)
        {
            try
            {
                // The flag clears before close, so a failed close still leaves streaming marked
                // stopped and the core is still notified.
                isStreaming = false;
                mWriteFileStream.close();
            }
            catch (Exception e){
                e.printStackTrace();
            }

            mLibCore.stopStreamingAudioToConnectedDevice();
        }
    }

    /**
     * Tells the peripheral the last good sequence number and stamps the time used for the resend
     * timeout.
     */
    private void sendCodecReset(byte seqNumber)
    {
        if (!isRendering) initializeDecoders();

        mLibCore.sendADPCMReset(seqNumber);
        lastCodecResetSentTimeInMillis = System.currentTimeMillis();
    }

    /**
     * (last + 1) mod 16: 15 gives 0, and the -1 start value also gives 0.
     */
    protected final int expectedSequenceNumber()
    {
        return (lastSequenceNumber + 1) % 16;
    }

    /**
     * Decodes 16 bytes at startIndex. Each little-endian sample is scaled by the audio gain and
     * filtered for the peripheral type, then written back as little-endian bytes.
     */
    public void decodePacket(byte[] packet, int startIndex)
    {
        byte[] audioPacket = new byte[16];
        for (int i=0; i < 16; i++)
            audioPacket[i] = packet[i+startIndex];

        byte[] decodedBytes = mAudioDecoder.decode(audioPacket);
        short[] streamData = new short[decodedBytes.length/2];
        byte[] streamBytes = new byte[decodedBytes.length];

        byte ecgDecodedBytes[] = null;
        short[] ecgStreamData = null;
        byte ecgStreamBytes[] = null;

        for(int i = 0; i< decodedBytes.length/2;i++)
        {
            short val = (short) (((decodedBytes[2*i+1]&0xFF)<<8)|(decodedBytes[2*i]&0xFF));


            int gain = getPacketAudioGain();
            // The compound multiply narrows to short, so overflow wraps: 20000 times 2 becomes
            // -25536.
            val *= gain;

            val = (short) mLibCore.getFilter().filterSample(val, mLibCore.getPeripheralType());

            streamData[i] = val;

            streamBytes[2*i+1] = (byte) ((val>>8)&0xFF);
            streamBytes[2*i] = (byte) (val&0xFF);

        }

        // ECG comes from bytes 2 and 3 of the packet, whatever startIndex is.
        if (this instanceof DuoADPCMManager)
        {
            byte[] ecgPacket = new byte[2];
            for (int i=0; i < 2; i++)
                ecgPacket[i] = packet[i+2];

            ecgDecodedBytes = mECGDecoder.decode(ecgPacket);
            ecgStreamData = new short[ecgDecodedBytes.length/2];
            ecgStreamBytes = new byte[ecgDecodedBytes.length];

            for(int i = 0; i< ecgDecodedBytes.length/2;i++)
            {
                short val = (short) (((ecgDecodedBytes[2*i+1]&0xFF)<<8)|(ecgDecodedBytes[2*i]&0xFF));

                val = (short) (mLibCore.getECGFilter().filterSample(val) * getPacketECGGain());

                ecgStreamData[i] = val;

                ecgStreamBytes[2*i+1] = (byte) ((val>>8)&0xFF);
                ecgStreamBytes[2*i] = (byte) (val&0xFF);
            }
        }

        // Without a listener nothing is emitted, and the recording manager gets no bytes either.
        EDPeripheralOutputDataPointListener outputDataPointListener = mLibCore.getOutputDataListener();
        if (null != outputDataPointListener)
        {
            outputDataPointListener.deviceOutputtedAudioByte(streamBytes);
            outputDataPointListener.deviceOutputtedAudioDataPoint(streamData);

            HashMap<String, short[]> data = new HashMap<>();

            data.put("audio", streamData);

            // The data map carries "audio" always and "ECG" only for the Duo manager.
            if (this instanceof DuoADPCMManager)
            {
                if (ecgStreamData != null)
                {
                    outputDataPointListener.deviceOutputtedECGByte(ecgStreamBytes);
                    outputDataPointListener.deviceOutputtedECGDataPoint(ecgStreamData);
                    data.put("ECG", ecgStreamData);
                }
            }

            outputDataPointListener.deviceOutputtedData(data);

            if (recordingManager != null)
            {
                // ecgStreamBytes is null for managers other than DuoADPCMManager.
                recordingManager.writeBytes(streamBytes, ecgStreamBytes);
            }
        }

        counter--;
    }

    /**
     * True when bit 7 of the first byte is set, as in 0x85; an empty packet is never a reset
     * response.
     */
    boolean isCodecResetResponse(byte[] packet)
    {
        if (packet.length == 0) return false;
        byte firstByte = packet[0];
        return (firstByte & (1 << 7)) != 0;
    }

    public byte[] createCodecResetPacket(byte sequenceNumber)
    {
        return null;
    }
}
