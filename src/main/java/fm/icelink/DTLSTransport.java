/*
 * Carries every record of one handshake, and of the connection after it, over a
 * DTLSDatagramTransport. On the send side, sendMessage frames a handshake message, adds it to the
 * transcript and splits it into records. sendRecord keeps each record in the current flight so
 * receiveMessage can resend the flight when its timer runs out. On the receive side, datagrams are
 * split into queued records; readRecord decrypts those of epoch 1 or later, handles alerts and
 * ChangeCipherSpec, and passes handshake data to readFragments. readFragments reassembles messages
 * by sequence, and receiveMessage hands them out in order. After handshakeCompleted a daemon
 * thread keeps reading, sharing the volatile flags and the synchronized writeRecord with the
 * caller.
 */
package fm.icelink;

import java.io.ByteArrayOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;

/**
 * A DTLS 1.0 connection (RFC 4347): the record layer with epochs, 48-bit sequence numbers and the
 * cipher from epoch 1 on, handshake framing, reassembly and flight retransmission, and close_notify.
 */
class DTLSTransport
{
    // record content types, then handshake message types
    static final int ChangeCipherSpec = 20, Alert = 21, Handshake = 22;
    /**
     * Finished and ChangeCipherSpec share the value 20, but one is a handshake message type and
     * the other a record content type.
     */
    static final int ClientHello = 1, ServerHello = 2, HelloVerifyRequest = 3, CertificateMessage = 11, CertificateRequest = 13,
        ServerHelloDone = 14, CertificateVerify = 15, ClientKeyExchange = 16, Finished = 20;

    private DTLSDatagramTransport _transport;
    private TLSPeer _peer;
    /**
     * The epochs start at 0 and each rises by one on a ChangeCipherSpec. The two message counters
     * are the handshake message_seq for each direction.
     */
    private int _readEpoch, _writeEpoch, _nextSendSeq, _nextReceiveSeq;
    /**
     * Record sequence counters indexed by epoch, sized for epochs 0 and 1.
     */
    private long[] _writeSeq = new long[2];
    private TLSCipher _readCipher, _pendingReadCipher, _writeCipher;
    /**
     * Null compression until setCompression; it only touches records of epoch 1 or later.
     */
    private TLSCompression _compression = new TLSNullCompression();
    private ArrayDeque<byte[]> _records = new ArrayDeque<byte[]>();
    /**
     * Messages still being reassembled, keyed by message_seq, each paired with a BitSet of the
     * body bytes received so far.
     */
    private HashMap<Integer, byte[]> _messages = new HashMap<Integer, byte[]>();
    private HashMap<Integer, BitSet> _fragments = new HashMap<Integer, BitSet>();
    /**
     * Full, unfragmented messages in the order sent and received; getHandshakeHash hashes them for
     * CertificateVerify and Finished.
     */
    private ByteArrayOutputStream _transcript = new ByteArrayOutputStream();
    // Each entry is one record of the last flight sent: type, epoch, then the plaintext.
    private ArrayList<byte[]> _flight = new ArrayList<byte[]>();
    /**
     * True means the last flight got a reply, so the next send starts a new flight. It starts true
     * so the first send opens one.
     */
    private boolean _flightAnswered = true;
    /**
     * The timeout is a length in milliseconds, and the deadline is the absolute time when the
     * current flight is resent.
     */
    private long _timeout, _deadline;
    private volatile boolean _completed, _closed, _alertReceived;

    DTLSTransport(DTLSDatagramTransport transport, TLSPeer peer)
    {
        _transport = transport;
        _peer = peer;
        _timeout = 1000;
        _deadline = System.currentTimeMillis() + _timeout;
    }

    /**
     * close_notify is sent at warning level under the current write epoch; calls after the first
     * do nothing. Setting _closed also stops the background reader.
     */
    public void close() throws Exception
    {
        if (!_closed)
        {
            sendAlert(TLSAlertLevel.Warning, TLSAlertDescription.CloseNotify, null);
            _closed = true;
            _transport.close();
        }
    }

    void sendMessage(int type, byte[] body) throws Exception
    {
        // The 12-byte header holds type, length (3), message_seq (2), fragment_offset (3) and
        // fragment_length (3). The transcript gets the unfragmented form: offset 0 and fragment
        // length equal to the body length.
        byte[] message = new byte[12 + body.length];
        message[0] = (byte)type;
        put(message, 1, body.length, 3);
        put(message, 4, _nextSendSeq++, 2);
        put(message, 9, body.length, 3);
        System.arraycopy(body, 0, message, 12, body.length);
        _transcript.write(message);
        // Fragments leave room for the record and handshake headers and the cipher's IV, MAC and padding.
        int max = _transport.getSendLimit() - 25 - 64;
        // The offset == 0 test makes an empty body, such as ServerHelloDone, still go out as one
        // zero-length fragment.
        for (int offset = 0; offset == 0 || offset < body.length; offset += max)
        {
            int length = Math.min(max, body.length - offset);
            // The copy keeps type, length and message_seq from the full header; offset and
            // fragment length are overwritten below.
            byte[] fragment = Arrays.copyOf(message, 12 + length);
            put(fragment, 6, offset, 3);
            put(fragment, 9, length, 3);
            System.arraycopy(body, offset, fragment, 12, length);
            sendRecord(Handshake, fragment);
        }
    }

    /** Sends ChangeCipherSpec and protects all later records with the cipher. */
    void changeCipherSpec(TLSCipher cipher) throws Exception
    {
        // The ChangeCipherSpec record goes out under the old epoch and joins the flight; the epoch
        // rises only after it is sent.
        sendRecord(ChangeCipherSpec, new byte[] { 1 });
        _writeCipher = cipher;
        _writeEpoch++;
    }

    /** Sets the cipher that the peer's ChangeCipherSpec switches the reading side to. */
    void setReadCipher(TLSCipher cipher)
    {
        _pendingReadCipher = cipher;
    }

    /** The negotiated compression, applied from epoch 1 on. */
    void setCompression(TLSCompression compression)
    {
        _compression = compression;
    }

    /** The next handshake message, positioned after its 12-byte header; the flight is sent again on timeouts. */
    ByteBuffer receiveMessage() throws Exception
    {
        while (true)
        {
            byte[] message = _messages.get(_nextReceiveSeq);
            // A message is complete when its BitSet has one bit per body byte. Overlapping or
            // duplicate fragments set the same bits, so nothing is counted twice.
            if (message != null && _fragments.get(_nextReceiveSeq).cardinality() == message.length - 12)
            {
                _messages.remove(_nextReceiveSeq);
                _fragments.remove(_nextReceiveSeq++);
                _transcript.write(message);
                // Any received message marks the own flight as answered, so the next send starts a
                // fresh flight and timer.
                _flightAnswered = true;
                // The buffer wraps the whole message, so absolute get(0) still returns its type.
                return ByteBuffer.wrap(message).position(12);
            }
            // Queued records are drained before waiting, since one datagram can carry several
            // records.
            if (!_records.isEmpty())
            {
                readRecord(_records.poll());
                continue;
            }
            long wait = _deadline - System.currentTimeMillis();
            if (wait <= 0)
            {
                // The timer doubles on each retransmission, giving up after about a minute (RFC 4347 4.2.4.1).
                if (_timeout >= 32000)
                {
                    throw new Exception("DTLS handshake timed out.");
                }
                // Timeouts go 1, 2, 4, 8, 16, then 32 seconds; the expiry at 32 seconds throws,
                // about 63 seconds after the flight was first sent.
                _timeout *= 2;
                _deadline = System.currentTimeMillis() + _timeout;
                resendFlight();
                continue;
            }
            // receive returns null when no datagram came in time, and readDatagram then adds
            // nothing.
            readDatagram(_transport.receive((int)wait));
        }
    }

    /**
     * A wrong type fails with unexpected_message after the message was already taken and hashed.
     */
    ByteBuffer expect(int type) throws Exception
    {
        ByteBuffer message = receiveMessage();
        if (message.get(0) != type)
        {
            throw new TLSFatalAlert(TLSAlertDescription.UnexpectedMessage);
        }
        return message;
    }

    /** Drops the messages hashed so far (the first ClientHello and HelloVerifyRequest). */
    void resetHandshakeHash()
    {
        _transcript.reset();
    }

    /** MD5 and SHA-1 of the handshake messages so far. */
    byte[] getHandshakeHash()
    {
        return Crypto.getMd5Sha1Hash(_transcript.toByteArray());
    }

    byte[] getVerifyData(TLSContext context, String label)
    {
        // A 12-byte PRF output over the master secret, the label and the transcript hash as it
        // stands now, so the result depends on when it is called.
        return TLSProtocol.prf(context.getSecurityParameters().getMasterSecret(), label, getHandshakeHash(), 12);
    }

    /** Starts reading after the handshake: alerts, and the peer's retransmitted last flight. */
    void handshakeCompleted()
    {
        _completed = true;
        // Only the side that sent the last flight (the server) answers its retransmission.
        if (_flightAnswered)
        {
            // Only the client clears here, because it received the last message. Its later
            // resendFlight calls then send nothing, while the server keeps its final flight.
            _flight.clear();
        }
        // Keeps reading so the peer's alerts and retransmitted flights are handled. Any exception,
        // including the TLSFatalAlert thrown for a peer's fatal alert or close_notify, ends the
        // thread silently.
        Thread thread = new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    while (!_closed)
                    {
                        readDatagram(_transport.receive(1000));
                        while (!_records.isEmpty())
                        {
                            readRecord(_records.poll());
                        }
                    }
                }
                catch (Exception ex) { }
            }
        });
        // A daemon thread, so it does not keep the JVM running.
        thread.setDaemon(true);
        thread.start();
    }

    /** Sends the fatal alert for a failed handshake, unless the peer's alert caused it. */
    Exception fail(Exception ex)
    {
        // A fatal alert keeps its own description. A BufferUnderflowException, meaning a message
        // ran short of the fields read from it, becomes decode_error, and anything else becomes
        // internal_error.
        int description = (ex instanceof TLSFatalAlert) ? ((TLSFatalAlert)ex).getAlertDescription() : (ex instanceof BufferUnderflowException) ? TLSAlertDescription.DecodeError : TLSAlertDescription.InternalError;
        // No alert is sent when the peer's alert caused the failure or the transport is already
        // closed. Send errors are ignored so the original exception is still returned.
        if (!_alertReceived && !_closed)
        {
            try
            {
                sendAlert(TLSAlertLevel.Fatal, description, ex.getMessage());
            }
            catch (Exception e) { }
        }
        _closed = true;
        return ex;
    }

    private void sendAlert(int level, int description, String message) throws Exception
    {
        // Alerts skip sendRecord, so they are not part of the flight and are never resent. They go
        // under the current write epoch, encrypted after ChangeCipherSpec.
        writeRecord(Alert, _writeEpoch, new byte[] { (byte)level, (byte)description });
        _peer.notifyAlertRaised(level, description, message);
    }

    private void sendRecord(int type, byte[] data) throws Exception
    {
        // The first record after a reply drops the old flight and restarts the timer at one
        // second.
        if (_flightAnswered)
        {
            _flight.clear();
            _flightAnswered = false;
            _timeout = 1000;
            _deadline = System.currentTimeMillis() + _timeout;
        }
        byte[] entry = new byte[2 + data.length];
        entry[0] = (byte)type;
        // The entry keeps the epoch it was first sent under, so a resend of ChangeCipherSpec goes
        // under epoch 0 and Finished under epoch 1.
        entry[1] = (byte)_writeEpoch;
        System.arraycopy(data, 0, entry, 2, data.length);
        _flight.add(entry);
        writeRecord(type, _writeEpoch, data);
    }

    private void resendFlight() throws Exception
    {
        for (byte[] entry : _flight)
        {
            // Each resend goes through writeRecord again, so it gets a fresh record sequence
            // number and is encrypted again.
            writeRecord(entry[0], entry[1], Arrays.copyOfRange(entry, 2, entry.length));
        }
    }

    /**
     * Synchronized because the background thread may resend while the caller sends or closes, and
     * the sequence counters must not be shared mid-update.
     */
    private synchronized void writeRecord(int type, int epoch, byte[] data) throws Exception
    {
        // The epoch sits in the top 16 bits with the per-epoch counter below, so the first record
        // of epoch 1 has 0x0001000000000000.
        long seq = ((long)epoch << 48) | _writeSeq[epoch]++;
        if (epoch > 0)
        {
            data = _compression.compress(data);
            data = _writeCipher.encodePlaintext(seq, type, data, 0, data.length);
        }
        // type, version (DTLS 1.0 is 254.255), epoch and sequence number, length
        ByteBuffer record = ByteBuffer.allocate(13 + data.length);
        // putLong writes the 2-byte epoch and the 6-byte sequence number together, after the type
        // and the version.
        record.put((byte)type).put((byte)254).put((byte)255).putLong(seq).putShort((short)data.length).put(data);
        _transport.send(record.array());
    }

    private void readDatagram(byte[] datagram)
    {
        // Each record is a 13-byte header plus the length stored at offset 11. A record cut short
        // ends parsing, while the records before it stay queued.
        for (int offset = 0; datagram != null && offset + 13 <= datagram.length; )
        {
            int end = offset + 13 + get(datagram, offset + 11, 2);
            if (end > datagram.length)
            {
                return;
            }
            _records.add(Arrays.copyOfRange(datagram, offset, end));
            offset = end;
        }
    }

    private void readRecord(byte[] record) throws Exception
    {
        int type = record[0];
        // Reads epoch and sequence number as one 8-byte value from offset 3.
        long seq = ByteBuffer.wrap(record).getLong(3);
        // Records of other epochs are dropped; retransmission recovers what is lost that way.
        if ((int)(seq >>> 48) != _readEpoch)
        {
            return;
        }
        // The body is everything after the header, since readDatagram already cut the record to
        // its stated length.
        byte[] data = Arrays.copyOfRange(record, 13, record.length);
        if (_readEpoch > 0)
        {
            try
            {
                data = _compression.decompress(_readCipher.decodeCiphertext(seq, type, data, 0, data.length));
            }
            catch (Exception ex)
            {
                // RFC 4347 4.1.2.1: invalid records are silently discarded.
                return;
            }
        }
        // Alerts of any length other than two bytes are ignored. A fatal alert or close_notify
        // closes the transport and throws, which ends receiveMessage or the reader thread, and
        // fail then sends no alert back.
        if (type == Alert && data.length == 2)
        {
            int level = data[0] & 0xff, description = data[1] & 0xff;
            _peer.notifyAlertReceived(level, description);
            if (level == TLSAlertLevel.Fatal || description == TLSAlertDescription.CloseNotify)
            {
                _alertReceived = true;
                _closed = true;
                throw new TLSFatalAlert(description);
            }
        }
        else if (type == ChangeCipherSpec && _pendingReadCipher != null)
        {
            // A ChangeCipherSpec counts only while a read cipher is pending, so an early or
            // repeated one is dropped.
            _readCipher = _pendingReadCipher;
            _pendingReadCipher = null;
            _readEpoch++;
        }
        else if (type == Handshake && _completed)
        {
            // The peer sent its last flight again, so ours was lost.
            resendFlight();
        }
        else if (type == Handshake)
        {
            // One record may hold several handshake fragments.
            readFragments(ByteBuffer.wrap(data));
        }
    }

    private void readFragments(ByteBuffer data)
    {
        while (data.remaining() >= 12)
        {
            int type = data.get();
            int length = read(data, 3), seq = read(data, 2), offset = read(data, 3), fragmentLength = read(data, 3);
            // A fragment whose length overruns the record or the message stops reading the rest of
            // the record.
            if (fragmentLength > data.remaining() || offset + fragmentLength > length)
            {
                return;
            }
            byte[] message = _messages.get(seq);
            // A new buffer is made only for message_seq values not yet delivered; fragments of
            // messages already returned are skipped. Its header is written in the unfragmented
            // form the transcript needs.
            if (message == null && seq >= _nextReceiveSeq)
            {
                message = new byte[12 + length];
                message[0] = (byte)type;
                put(message, 1, length, 3);
                put(message, 4, seq, 2);
                put(message, 9, length, 3);
                _messages.put(seq, message);
                _fragments.put(seq, new BitSet());
            }
            // A fragment whose total length differs from the one first seen for that sequence is
            // skipped.
            if (message != null && message.length == 12 + length)
            {
                data.get(message, 12 + offset, fragmentLength);
                _fragments.get(seq).set(offset, offset + fragmentLength);
            }
            else
            {
                data.position(data.position() + fragmentLength);
            }
        }
    }

    /**
     * Keys are parsed as decimal integers, so they must be decimal strings, as readExtensions
     * creates them. For a null or empty map nothing is written, not even a length field.
     */
    static void writeExtensions(ByteArrayOutputStream output, TLSDictionary<byte[]> extensions)
    {
        if (extensions != null && !extensions.isEmpty())
        {
            ByteArrayOutputStream list = new ByteArrayOutputStream();
            for (String type : extensions.keySet())
            {
                write(list, Integer.parseInt(type), 2);
                writeOpaque(list, extensions.get(type), 2);
            }
            writeOpaque(output, list.toByteArray(), 2);
        }
    }

    static TLSDictionary<byte[]> readExtensions(ByteBuffer input)
    {
        // No bytes left after the fixed fields means the message has no extensions block, reported
        // as null rather than an empty map.
        if (!input.hasRemaining())
        {
            return null;
        }
        TLSDictionary<byte[]> extensions = new TLSDictionary<byte[]>();
        ByteBuffer list = ByteBuffer.wrap(readOpaque(input, 2));
        while (list.hasRemaining())
        {
            extensions.set(String.valueOf(read(list, 2)), readOpaque(list, 2));
        }
        return extensions;
    }

    /**
     * Writes the low bytes of value big-endian and drops higher bits, so 0x1234 with bytes 1 gives
     * 0x34.
     */
    private static void put(byte[] buffer, int offset, int value, int bytes)
    {
        for (int i = bytes - 1; i >= 0; i--, value >>= 8)
        {
            buffer[offset + i] = (byte)value;
        }
    }

    /**
     * Reads bytes as an unsigned big-endian integer; with 3 bytes, 00 01 00 gives 256.
     */
    private static int get(byte[] buffer, int offset, int bytes)
    {
        int value = 0;
        for (int i = 0; i < bytes; i++)
        {
            value = (value << 8) | (buffer[offset + i] & 0xff);
        }
        return value;
    }

    static void write(ByteArrayOutputStream output, int value, int bytes)
    {
        byte[] buffer = new byte[bytes];
        put(buffer, 0, value, bytes);
        output.writeBytes(buffer);
    }

    /**
     * A length prefix of lengthBytes bytes, then the data itself.
     */
    static void writeOpaque(ByteArrayOutputStream output, byte[] data, int lengthBytes)
    {
        write(output, data.length, lengthBytes);
        output.writeBytes(data);
    }

    static int read(ByteBuffer input, int bytes)
    {
        byte[] buffer = new byte[bytes];
        input.get(buffer);
        return get(buffer, 0, bytes);
    }

    /**
     * Input shorter than the stated length throws BufferUnderflowException, which fail turns into
     * decode_error.
     */
    static byte[] readOpaque(ByteBuffer input, int lengthBytes)
    {
        byte[] data = new byte[read(input, lengthBytes)];
        input.get(data);
        return data;
    }

    /**
     * Takes every byte from the current position to the end, which is how whole message bodies
     * after the header are read.
     */
    static byte[] rest(ByteBuffer input)
    {
        byte[] data = new byte[input.remaining()];
        input.get(data);
        return data;
    }
}
