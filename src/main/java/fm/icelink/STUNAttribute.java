/*
 * Keeps a static registry that maps each attribute class name to its two wire type bytes and a
 * factory delegate, and uses it in both directions. To decode, parseBytes splits a
 * type-length-value record and createAttribute finds the registration with matching type bytes to
 * build the subclass. To encode, getBytes looks up the runtime class's type bytes and writes them,
 * the value length, the subclass value from getValueBytes, and padding. The static initializer
 * fills the registry with the STUN, ICE and TURN attribute types when the class is first used, and
 * every registry access synchronizes on one shared lock object. It also holds XOR helpers and
 * all-zero address constants shared by the address attributes.
 */
package fm.icelink;

import fm.ArrayExtensions;
import fm.BitAssistant;
import fm.ByteCollection;
import fm.HashMapExtensions;
import fm.Holder;

import java.util.HashMap;

abstract class STUNAttribute
{
	protected STUNAttribute()
	{
		
	}
	
	/**
	 * Keyed by Class.getName(), so registering the same class again replaces its type bytes and
	 * delegate. If two classes share type bytes, which one createAttribute builds depends on
	 * HashMap iteration order.
	 */
	private static HashMap<String, STUNAttributeRegistration> _registeredAttributes = new HashMap<String, STUNAttributeRegistration>();
	/**
	 * Plain HashMap, so every read, write and iteration of the registry synchronizes on this
	 * object rather than on the map.
	 */
	private static Object _registeredAttributesLock = new Object();
	/**
	 * Scans every registration linearly and compares type bytes, returning null when none match.
	 * For example, high 0x80 and low 0x28 match the fingerprint registration {0x80, 0x28}, which
	 * builds the attribute from the value and the whole message bytes. The delegates registered
	 * below turn constructor exceptions into null too. The delegate runs while the lock is held.
	 */
	public static STUNAttribute createAttribute(byte highTypeByte, byte lowTypeByte, byte[] valueBytes, byte[] transactionID, byte[] messageBytes)
	{
		synchronized (_registeredAttributesLock)
		{
			// Built high byte first to match the array layout that registerAttribute stores.
			byte[] typeBytes = new byte[] { highTypeByte, lowTypeByte };
			for (String typeFullName : HashMapExtensions.<String, STUNAttributeRegistration>getKeys(STUNAttribute._registeredAttributes))
			{
				STUNAttributeRegistration registration = _registeredAttributes.get(typeFullName);
				if (BitAssistant.sequencesAreEqual(registration.getTypeBytes(), typeBytes))
				{
					return registration.getCreationDelegate().invoke(new STUNAttributeCreationArgs(valueBytes, transactionID, messageBytes));
				}
			}
			return null;
		}
	}
	private static STUNAttribute createSTUNAlternateServerAttribute(STUNAttributeCreationArgs e)
	{
		return new STUNAlternateServerAttribute(e.getValueBytes());
	}
	private static STUNAttribute createSTUNChannelNumberAttribute(STUNAttributeCreationArgs e)
	{
		return new STUNChannelNumberAttribute(e.getValueBytes());
	}
	private static STUNAttribute createSTUNDataAttribute(STUNAttributeCreationArgs e)
	{
		return new STUNDataAttribute(e.getValueBytes());
	}
	/**
	 * The flag-style attributes here and for USE-CANDIDATE ignore the value bytes entirely, so any
	 * value length is accepted for them.
	 */
	private static STUNAttribute createSTUNDontFragmentAttribute(STUNAttributeCreationArgs e)
	{
		return new STUNDontFragmentAttribute();
	}
	private static STUNAttribute createSTUNErrorCodeAttribute(STUNAttributeCreationArgs e) throws Exception
	{
		return new STUNErrorCodeAttribute(e.getValueBytes());
	}
	private static STUNAttribute createSTUNEvenPortAttribute(STUNAttributeCreationArgs e)
	{
		return new STUNEvenPortAttribute(e.getValueBytes());
	}
	/**
	 * Integrity and fingerprint factories also receive the full message bytes, since their
	 * constructors need more than the attribute value.
	 */
	private static STUNAttribute createSTUNFingerprintAttribute(STUNAttributeCreationArgs e) throws Exception
	{
		return new STUNFingerprintAttribute(e.getValueBytes(), e.getMessageBytes());
	}
	private static STUNAttribute createSTUNIceControlledAttribute(STUNAttributeCreationArgs e)
	{
		return new STUNIceControlledAttribute(e.getValueBytes());
	}
	private static STUNAttribute createSTUNIceControllingAttribute(STUNAttributeCreationArgs e)
	{
		return new STUNIceControllingAttribute(e.getValueBytes());
	}
	private static STUNAttribute createSTUNLifetimeAttribute(STUNAttributeCreationArgs e)
	{
		return new STUNLifetimeAttribute(e.getValueBytes());
	}
	private static STUNAttribute createSTUNMappedAddressAttribute(STUNAttributeCreationArgs e)
	{
		return new STUNMappedAddressAttribute(e.getValueBytes());
	}
	private static STUNAttribute createSTUNMessageIntegrityAttribute(STUNAttributeCreationArgs e)
	{
		return new STUNMessageIntegrityAttribute(e.getValueBytes(), e.getMessageBytes());
	}
	private static STUNAttribute createSTUNNonceAttribute(STUNAttributeCreationArgs e) throws Exception
	{
		return new STUNNonceAttribute(e.getValueBytes());
	}
	private static STUNAttribute createSTUNPriorityAttribute(STUNAttributeCreationArgs e)
	{
		return new STUNPriorityAttribute(e.getValueBytes());
	}
	private static STUNAttribute createSTUNRealmAttribute(STUNAttributeCreationArgs e) throws Exception
	{
		return new STUNRealmAttribute(e.getValueBytes());
	}
	private static STUNAttribute createSTUNRequestedTransportAttribute(STUNAttributeCreationArgs e)
	{
		return new STUNRequestedTransportAttribute(e.getValueBytes());
	}
	private static STUNAttribute createSTUNReservationTokenAttribute(STUNAttributeCreationArgs e) throws Exception
	{
		return new STUNReservationTokenAttribute(e.getValueBytes());
	}
	private static STUNAttribute createSTUNSoftwareAttribute(STUNAttributeCreationArgs e) throws Exception
	{
		return new STUNSoftwareAttribute(e.getValueBytes());
	}
	private static STUNAttribute createSTUNUnknownAttributesAttribute(STUNAttributeCreationArgs e)
	{
		return new STUNUnknownAttributesAttribute(e.getValueBytes());
	}
	private static STUNAttribute createSTUNUseCandidateAttribute(STUNAttributeCreationArgs e)
	{
		return new STUNUseCandidateAttribute();
	}
	private static STUNAttribute createSTUNUsernameAttribute(STUNAttributeCreationArgs e) throws Exception
	{
		return new STUNUsernameAttribute(e.getValueBytes());
	}
	/**
	 * The XOR address factories pass the transaction ID because the address is masked with it as
	 * well as with the magic cookie.
	 */
	private static STUNAttribute createSTUNXorMappedAddressAttribute(STUNAttributeCreationArgs e)
	{
		return new STUNXorMappedAddressAttribute(e.getValueBytes(), e.getTransactionId());
	}
	private static STUNAttribute createSTUNXorPeerAddressAttribute(STUNAttributeCreationArgs e)
	{
		return new STUNXorPeerAddressAttribute(e.getValueBytes(), e.getTransactionId());
	}
	private static STUNAttribute createSTUNXorRelayedAddressAttribute(STUNAttributeCreationArgs e)
	{
		return new STUNXorRelayedAddressAttribute(e.getValueBytes(), e.getTransactionId());
	}
	/**
	 * Produces type bytes, a two-byte length, the value, then zero padding to a 4-byte multiple.
	 * For example, a 5-byte value gives 2 + 2 + 5 + 3 padding = 12 bytes, with the length field
	 * holding 5. Throws when neither the class nor any superclass is registered.
	 */
	public byte[] getBytes() throws Exception
	{
		ByteCollection byteBuilder = new ByteCollection();
		
		byte[] valueBytes = getValueBytes();
		
		// Uses the runtime class, so an unregistered subclass of a registered attribute class
		// inherits its type bytes through the superclass fallback in getTypeBytes.
		byte[] typeBytes = STUNAttribute.getTypeBytes(this.getClass());
		
		if (typeBytes == null)
		{
			throw new Exception("Attribute type unknown. See STUNAttribute.RegisterAttribute to register the attribute type.");
		}
		
		byteBuilder.addRange(typeBytes);

		// A null value is encoded as length 0 with no value and no padding. The 4-byte header is
		// already aligned.
		int valueLength = 0;
		if (valueBytes != null)
		{
			valueLength = ArrayExtensions.getLength(valueBytes);
		}
		byteBuilder.addRange(BitAssistant.getShortBytesFromIntegerNetwork(valueLength));

		if (valueBytes != null)
		{
			// The length written above excludes the padding added below. Because the header is
			// exactly 4 bytes, padding the whole builder also aligns the end of the value.
			byteBuilder.addRange(valueBytes);

			// pad the attribute to a 4-byte boundary
			while (byteBuilder.getCount() % 4 > 0)
			{
				byteBuilder.add((byte)0);
			}
		}

		return byteBuilder.toArray();
	}
	/**
	 * Textual all-zero addresses paired with the byte forms below; all four are set once by the
	 * static initializer.
	 */
	private static String _blankIPv4Address;
	protected static String getBlankIPv4Address()
	{
		return STUNAttribute._blankIPv4Address;
	}
	private static void setBlankIPv4Address(String value)
	{
		STUNAttribute._blankIPv4Address = value;
	}
	/**
	 * The getter returns this shared array itself, so callers must not write into it or every
	 * later reader sees the change.
	 */
	private static byte[] _blankIPv4AddressBytes;
	protected static byte[] getBlankIPv4AddressBytes()
	{
		return STUNAttribute._blankIPv4AddressBytes;
	}
	private static void setBlankIPv4AddressBytes(byte[] value)
	{
		STUNAttribute._blankIPv4AddressBytes = value;
	}
	private static String _blankIPv6Address;
	protected static String getBlankIPv6Address()
	{
		return STUNAttribute._blankIPv6Address;
	}
	private static void setBlankIPv6Address(String value)
	{
		STUNAttribute._blankIPv6Address = value;
	}
	private static byte[] _blankIPv6AddressBytes;
	protected static byte[] getBlankIPv6AddressBytes()
	{
		return STUNAttribute._blankIPv6AddressBytes;
	}
	private static void setBlankIPv6AddressBytes(byte[] value)
	{
		STUNAttribute._blankIPv6AddressBytes = value;
	}
	/**
	 * Subclasses return only the value part, without header or padding. Null is allowed and is
	 * encoded by getBytes as an empty value.
	 */
	abstract byte[] getValueBytes();
	/**
	 * Reads the length field of an encoded attribute, which is the signed short at offset 2, and
	 * returns -1 when fewer than 4 bytes are given. For example, 00 06 00 04 yields 4. Because the
	 * result is a signed short, a field above 32767 comes back negative.
	 */
	static short getLength(byte[] bytes)
	{
		if (ArrayExtensions.getLength(bytes) < 4)
		{
			return -1;
		}

		return BitAssistant.toShortNetwork(bytes, 2);
	}
	/**
	 * Exact class-name lookup first, then recursion up the superclass chain until getSuperclass
	 * returns null, which yields null. The lock is released before recursing, and each level takes
	 * it again.
	 */
	public static byte[] getTypeBytes(java.lang.Class type)
	{
		synchronized (_registeredAttributesLock)
		{
			STUNAttributeRegistration registration = null;
			// The Holder acts as the out-parameter for tryGetValue. The registration is read from
			// it only after the call.
			Holder<STUNAttributeRegistration> registrationHolder = new Holder<STUNAttributeRegistration>(registration);
			boolean found = HashMapExtensions.<String, STUNAttributeRegistration>tryGetValue(STUNAttribute._registeredAttributes, type.getName(), registrationHolder);
			registration = registrationHolder.getValue();
			
			if (found)
			{
				return registration.getTypeBytes();
			}
		}
		  
		// fall back to the registration of the base class
		java.lang.Class baseType = type.getSuperclass();
		if (baseType != null)
		{
			return STUNAttribute.getTypeBytes(baseType);
		}

		return null;
	}
	/**
	 * attributeBytes is a whole encoded attribute starting at its type bytes, not just the value.
	 * Returns null for short input, a length past the buffer end, or an unknown type.
	 */
	public static STUNAttribute parseBytes(byte[] attributeBytes, byte[] transactionID, byte[] messageBytes)
	{
		if (attributeBytes == null || ArrayExtensions.getLength(attributeBytes) < 4)
		{
			return null;
		}

		// For example, 00 06 00 03 61 62 63 00 gives type {0x00, 0x06}, length 3 and a 3-byte
		// value. The trailing padding byte is ignored, because only a length larger than what
		// follows the header is rejected.
		byte[] typeBytes = BitAssistant.subArray(attributeBytes, 0, 2);
		int length = BitAssistant.toIntegerFromShortNetwork(attributeBytes, 2);

		// Compared against the bytes after the 4-byte header, so subArray is never asked to read
		// past the end of the input.
		if (length < 0 || length > ArrayExtensions.getLength(attributeBytes) - 4)
		{
			return null;
		}

		byte[] valueBytes = BitAssistant.subArray(attributeBytes, 4, length);
		return STUNAttribute.createAttribute(typeBytes[0], typeBytes[1], valueBytes, transactionID, messageBytes);
	}
	/**
	 * The high type byte is 0x00 when machineUnderstandable is true and 0x80 otherwise, so only
	 * types with one of those two high bytes can be registered. For example, fingerprint with
	 * false and 0x28 becomes {0x80, 0x28}. Registering a class name already present replaces its
	 * entry.
	 */
	static void registerAttribute(java.lang.Class type, boolean machineUnderstandable, byte typeByte, STUNAttributeCreationDelegate creationDelegate)
	{
		synchronized (_registeredAttributesLock)
		{
			byte highTypeByte = 0x00;
			if (!machineUnderstandable)
			{
				highTypeByte = (byte)0x80;
			}

			byte[] typeBytes = new byte[] { highTypeByte, typeByte };
			STUNAttribute._registeredAttributes.put(type.getName(), new STUNAttributeRegistration(typeBytes, creationDelegate));
		}
	}
	/**
	 * Drops the class's entry, so parsing its type bytes no longer finds it and getBytes throws
	 * unless a superclass is still registered. The returned flag is whatever
	 * HashMapExtensions.remove reports.
	 */
	static boolean unregisterAttribute(java.lang.Class type)
	{
		synchronized (_registeredAttributesLock)
		{
			return HashMapExtensions.remove(STUNAttribute._registeredAttributes, type.getName());
		}
	}
	/**
	 * Masks in place. The first cookie-length bytes are XORed with the magic cookie, and only when
	 * the address is longer than the cookie are the following bytes XORed with the transaction ID.
	 * With STUN's 4-byte cookie and 12-byte transaction ID, an IPv4 address uses the cookie alone
	 * and a 16-byte IPv6 address is covered exactly. XOR is its own inverse, so one call both
	 * masks and unmasks.
	 */
	static void xorIPAddress(byte[] ipAddressBytes, byte[] transactionID)
	{
		for (int index = 0; index < ArrayExtensions.getLength(STUNMessage.getMagicCookie()); index++)
		{
			ipAddressBytes[index] ^= STUNMessage.getMagicCookie()[index];
		}

		if (ArrayExtensions.getLength(ipAddressBytes) > ArrayExtensions.getLength(STUNMessage.getMagicCookie()))
		{
			for (int index = 0; index < ArrayExtensions.getLength(transactionID); index++)
			{
				ipAddressBytes[index + ArrayExtensions.getLength(STUNMessage.getMagicCookie())] ^= transactionID[index];
			}
		}
	}
	/**
	 * XORs each port byte in place with the cookie byte at the same index, so a 2-byte port uses
	 * the first two cookie bytes. A second call restores the original.
	 */
	static void xorPort(byte[] portBytes, byte[] transactionID)
	{
		for (int index = 0; index < ArrayExtensions.getLength(portBytes); index++)
		{
			portBytes[index] ^= STUNMessage.getMagicCookie()[index];
		}
	}
	
	/**
	 * Runs once when the class is initialized, so parsing and encoding need no setup by callers.
	 * Each local below holds only the low type byte; the high byte comes from the
	 * machineUnderstandable flag passed with it.
	 */
	static
	{
		STUNAttribute.setBlankIPv4AddressBytes(new byte[] { 0x00, 0x00, 0x00, 0x00 });
		STUNAttribute.setBlankIPv4Address("0.0.0.0");
		STUNAttribute.setBlankIPv6AddressBytes(new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 });
		STUNAttribute.setBlankIPv6Address("0:0:0:0:0:0:0:0");
		
		/*
		 * STUN Attributes
		 */
		byte mappedAddressTypeByte = 0x01; //0x0001: MAPPED-ADDRESS
		byte alternateServerTypeByte = 0x23; //0x8023: ALTERNATE-SERVER
		
		byte messageIntegrityTypeByte = 0x08; //0x0008: MESSAGE-INTEGRITY
		byte errorCodeTypeByte = 0x09; //0x0009: ERROR-CODE
		byte unknownAttributesTypeByte = 0x0A; //0x000A: UNKNOWN-ATTRIBUTES
		
		byte realmTypeByte = 0x14; //0x0014: REALM
		byte nonceTypeByte = 0x15; //0x0015: NONCE
		byte xorMappedAddressTypeByte = 0x20; //0x0020: XOR-MAPPED-ADDRESS
		
		byte usernameTypeByte = 0x06; //0x0006: USERNAME
		byte softwareTypeByte = 0x22; //0x8022: SOFTWARE
		byte fingerprintTypeByte = 0x28; //0x8028: FINGERPRINT
		
		// Every delegate in this block catches any exception from its factory and returns null. A
		// malformed value therefore reaches createAttribute and parseBytes callers the same way as
		// an unknown type.
		STUNAttribute.registerAttribute(STUNAlternateServerAttribute.class, false, alternateServerTypeByte, new STUNAttributeCreationDelegate() {
			@Override
			public STUNAttribute invoke(STUNAttributeCreationArgs e)
		
			{
				try
				{
					return STUNAttribute.createSTUNAlternateServerAttribute(e);
				}
				catch (Exception ex)
				{
					return null;
				}
			}
		});
	
		STUNAttribute.registerAttribute(STUNErrorCodeAttribute.class, true, errorCodeTypeByte, new STUNAttributeCreationDelegate() {
			@Override
			public STUNAttribute invoke(STUNAttributeCreationArgs e)
		
			{
				try
				{
					return STUNAttribute.createSTUNErrorCodeAttribute(e);
				}
				catch (Exception ex)
				{
					return null;
				}
			}
		});
	
		STUNAttribute.registerAttribute(STUNFingerprintAttribute.class, false, fingerprintTypeByte, new STUNAttributeCreationDelegate() {
			@Override
			public STUNAttribute invoke(STUNAttributeCreationArgs e)
		
			{
				try
				{
					return STUNAttribute.createSTUNFingerprintAttribute(e);
				}
				catch (Exception ex)
				{
					return null;
				}
			}
		});
	
		STUNAttribute.registerAttribute(STUNMappedAddressAttribute.class, true, mappedAddressTypeByte, new STUNAttributeCreationDelegate() {
			@Override
			public STUNAttribute invoke(STUNAttributeCreationArgs e)
		
			{
				try
				{
					return STUNAttribute.createSTUNMappedAddressAttribute(e);
				}
				catch (Exception ex)
				{
					return null;
				}
			}
		});
	
		STUNAttribute.registerAttribute(STUNMessageIntegrityAttribute.class, true, messageIntegrityTypeByte, new STUNAttributeCreationDelegate() {
			@Override
			public STUNAttribute invoke(STUNAttributeCreationArgs e)
		
			{
				try
				{
					return STUNAttribute.createSTUNMessageIntegrityAttribute(e);
				}
				catch (Exception ex)
				{
					return null;
				}
			}
		});
	
		STUNAttribute.registerAttribute(STUNNonceAttribute.class, true, nonceTypeByte, new STUNAttributeCreationDelegate() {
			@Override
			public STUNAttribute invoke(STUNAttributeCreationArgs e)
		
			{
				try
				{
					return STUNAttribute.createSTUNNonceAttribute(e);
				}
				catch (Exception ex)
				{
					return null;
				}
			}
		});
	
		STUNAttribute.registerAttribute(STUNRealmAttribute.class, true, realmTypeByte, new STUNAttributeCreationDelegate() {
			@Override
			public STUNAttribute invoke(STUNAttributeCreationArgs e)
		
			{
				try
				{
					return STUNAttribute.createSTUNRealmAttribute(e);
				}
				catch (Exception ex)
				{
					return null;
				}
			}
		});
	
		STUNAttribute.registerAttribute(STUNSoftwareAttribute.class, false, softwareTypeByte, new STUNAttributeCreationDelegate() {
			@Override
			public STUNAttribute invoke(STUNAttributeCreationArgs e)
		
			{
				try
				{
					return STUNAttribute.createSTUNSoftwareAttribute(e);
				}
				catch (Exception ex)
				{
					return null;
				}
			}
		});
	
		STUNAttribute.registerAttribute(STUNUnknownAttributesAttribute.class, true, unknownAttributesTypeByte, new STUNAttributeCreationDelegate() {
			@Override
			public STUNAttribute invoke(STUNAttributeCreationArgs e)
		
			{
				try
				{
					return STUNAttribute.createSTUNUnknownAttributesAttribute(e);
				}
				catch (Exception ex)
				{
					return null;
				}
			}
		});
	
		STUNAttribute.registerAttribute(STUNUsernameAttribute.class, true, usernameTypeByte, new STUNAttributeCreationDelegate() {
			@Override
			public STUNAttribute invoke(STUNAttributeCreationArgs e)
		
			{
				try
				{
					return STUNAttribute.createSTUNUsernameAttribute(e);
				}
				catch (Exception ex)
				{
					return null;
				}
			}
		});
	
		STUNAttribute.registerAttribute(STUNXorMappedAddressAttribute.class, true, xorMappedAddressTypeByte, new STUNAttributeCreationDelegate() {
			@Override
			public STUNAttribute invoke(STUNAttributeCreationArgs e)
		
			{
				try
				{
					return STUNAttribute.createSTUNXorMappedAddressAttribute(e);
				}
				catch (Exception ex)
				{
					return null;
				}
			}
		});
		
		
		/*
		 * ICE Attributes
		 */
		byte iceControlledTypeByte = 0x29; //0x8029: ICE-CONTROLLED
		byte iceControllingTypeByte = 0x2A; //0x802A: ICE-CONTROLLING
		byte priorityTypeByte = 0x24; //0x0024: PRIORITY
		byte useCandidateTypeByte = 0x25; //0x0025: USE-CANDIDATE
		
		// Registered with machineUnderstandable false, giving types 0x8029 and 0x802A as the
		// comments above them state.
		STUNAttribute.registerAttribute(STUNIceControlledAttribute.class, false, iceControlledTypeByte, new STUNAttributeCreationDelegate() {
			@Override
			public STUNAttribute invoke(STUNAttributeCreationArgs e)
		
			{
				try
				{
					return STUNAttribute.createSTUNIceControlledAttribute(e);
				}
				catch (Exception ex)
				{
					return null;
				}
			}
		});
	
		STUNAttribute.registerAttribute(STUNIceControllingAttribute.class, false, iceControllingTypeByte, new STUNAttributeCreationDelegate() {
			@Override
			public STUNAttribute invoke(STUNAttributeCreationArgs e)
		
			{
				try
				{
					return STUNAttribute.createSTUNIceControllingAttribute(e);
				}
				catch (Exception ex)
				{
					return null;
				}
			}
		});
	
		STUNAttribute.registerAttribute(STUNPriorityAttribute.class, true, priorityTypeByte, new STUNAttributeCreationDelegate() {
			@Override
			public STUNAttribute invoke(STUNAttributeCreationArgs e)
		
			{
				try
				{
					return STUNAttribute.createSTUNPriorityAttribute(e);
				}
				catch (Exception ex)
				{
					return null;
				}
			}
		});
	
		STUNAttribute.registerAttribute(STUNUseCandidateAttribute.class, true, useCandidateTypeByte, new STUNAttributeCreationDelegate() {
			@Override
			public STUNAttribute invoke(STUNAttributeCreationArgs e)
		
			{
				try
				{
					return STUNAttribute.createSTUNUseCandidateAttribute(e);
				}
				catch (Exception ex)
				{
					return null;
				}
			}
		});
		
		
		/*
		 * TURN Attributes
		 */
		byte channelNumberTypeByte = 0x0C; //0x000C: CHANNEL-NUMBER
		byte lifetimeTypeByte = 0x0D; //0x000D: LIFETIME
		
		byte xorPeerAddressTypeByte = 0x12; //0x0012: XOR-PEER-ADDRESS
		byte dataTypeByte = 0x13; //0x0013: DATA
		
		byte xorRelayedAddressTypeByte = 0x16; //0x0016: XOR-RELAYED-ADDRESS
		byte evenPortTypeByte = 0x18; //0x0018: EVEN-PORT
		byte requestedTransportTypeByte = 0x19; //0x0019: REQUESTED-TRANSPORT
		byte dontFragmentTypeByte = 0x1A; //0x001A: DONT-FRAGMENT
		
		// Same low byte as SOFTWARE. The two stay distinct only because SOFTWARE is registered
		// with machineUnderstandable false (0x8022) and this one with true (0x0022).
		byte reservationTokenTypeByte = 0x22; //0x0022: RESERVATION-TOKEN
		
		STUNAttribute.registerAttribute(STUNChannelNumberAttribute.class, true, channelNumberTypeByte, new STUNAttributeCreationDelegate() {
			@Override
			public STUNAttribute invoke(STUNAttributeCreationArgs e)
		
			{
				try
				{
					return STUNAttribute.createSTUNChannelNumberAttribute(e);
				}
				catch (Exception ex)
				{
					return null;
				}
			}
		});
	
		STUNAttribute.registerAttribute(STUNDataAttribute.class, true, dataTypeByte, new STUNAttributeCreationDelegate() {
			@Override
			public STUNAttribute invoke(STUNAttributeCreationArgs e)
		
			{
				try
				{
					return STUNAttribute.createSTUNDataAttribute(e);
				}
				catch (Exception ex)
				{
					return null;
				}
			}
		});
	
		STUNAttribute.registerAttribute(STUNDontFragmentAttribute.class, true, dontFragmentTypeByte, new STUNAttributeCreationDelegate() {
			@Override
			public STUNAttribute invoke(STUNAttributeCreationArgs e)
		
			{
				try
				{
					return STUNAttribute.createSTUNDontFragmentAttribute(e);
				}
				catch (Exception ex)
				{
					return null;
				}
			}
		});
	
		STUNAttribute.registerAttribute(STUNEvenPortAttribute.class, true, evenPortTypeByte, new STUNAttributeCreationDelegate() {
			@Override
			public STUNAttribute invoke(STUNAttributeCreationArgs e)
		
			{
				try
				{
					return STUNAttribute.createSTUNEvenPortAttribute(e);
				}
				catch (Exception ex)
				{
					return null;
				}
			}
		});
	
		STUNAttribute.registerAttribute(STUNLifetimeAttribute.class, true, lifetimeTypeByte, new STUNAttributeCreationDelegate() {
			@Override
			public STUNAttribute invoke(STUNAttributeCreationArgs e)
		
			{
				try
				{
					return STUNAttribute.createSTUNLifetimeAttribute(e);
				}
				catch (Exception ex)
				{
					return null;
				}
			}
		});
	
		STUNAttribute.registerAttribute(STUNRequestedTransportAttribute.class, true, requestedTransportTypeByte, new STUNAttributeCreationDelegate() {
			@Override
			public STUNAttribute invoke(STUNAttributeCreationArgs e)
		
			{
				try
				{
					return STUNAttribute.createSTUNRequestedTransportAttribute(e);
				}
				catch (Exception ex)
				{
					return null;
				}
			}
		});
	
		STUNAttribute.registerAttribute(STUNReservationTokenAttribute.class, true, reservationTokenTypeByte, new STUNAttributeCreationDelegate() {
			@Override
			public STUNAttribute invoke(STUNAttributeCreationArgs e)
		
			{
				try
				{
					return STUNAttribute.createSTUNReservationTokenAttribute(e);
				}
				catch (Exception ex)
				{
					return null;
				}
			}
		});
	
		STUNAttribute.registerAttribute(STUNXorPeerAddressAttribute.class, true, xorPeerAddressTypeByte, new STUNAttributeCreationDelegate() {
			@Override
			public STUNAttribute invoke(STUNAttributeCreationArgs e)
		
			{
				try
				{
					return STUNAttribute.createSTUNXorPeerAddressAttribute(e);
				}
				catch (Exception ex)
				{
					return null;
				}
			}
		});
	
		STUNAttribute.registerAttribute(STUNXorRelayedAddressAttribute.class, true, xorRelayedAddressTypeByte, new STUNAttributeCreationDelegate() {
			@Override
			public STUNAttribute invoke(STUNAttributeCreationArgs e)
		
			{
				try
				{
					return STUNAttribute.createSTUNXorRelayedAddressAttribute(e);
				}
				catch (Exception ex)
				{
					return null;
				}
			}
		});
	}
}
