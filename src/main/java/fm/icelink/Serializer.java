/*
 * Converts the connection event argument types, candidates and the candidate mode and type enums
 * to and from JSON text by giving per-type callbacks to the general fm.Serializer. On the way out,
 * each object serializer hands fm.Serializer.serializeObject a callback that fills a map from
 * property name to that property's already-serialized JSON text. On the way in,
 * fm.Serializer.deserializeObject gets a factory for an empty instance and a callback that
 * receives a property name with its raw JSON value and sets the matching property. Nested
 * offers/answers and candidates go through OfferAnswer and Candidate toJson/fromJson, and enums
 * map to fixed lowercase strings. Every member is static, so no state is shared between calls.
 */
package fm.icelink;

import fm.ArrayExtensions;
import fm.DeserializeCallback;
import fm.EmptyFunction;
import fm.HashMapExtensions;
import fm.NullableBoolean;
import fm.SerializeCallback;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds only static conversion helpers; the generated pairs of serialize/deserialize methods must
 * use the same property keys for a value to survive a round trip.
 */
class Serializer
{
	/**
	 * Has no fields to set up; callers use the static members directly.
	 */
	public Serializer()
	{
	}

	/**
	 * Writes "reason" only when it is non-null, so a null reason is left out of the JSON rather
	 * than written as null; deserializeCloseArgsCallback reads the same key back.
	 */
	static void serializeCloseArgsCallback(CloseArgs obj, HashMap<String, String> jsonObject)
	{
		{
			if (obj.getReason() != null) {HashMapExtensions.getItem(jsonObject).put("reason", fm.Serializer.serializeString(obj.getReason()));}
		}
	}

	/**
	 * Same reason handling as CloseArgs, plus the exception, which is reduced to its message text
	 * under "exceptionMessage".
	 */
	static void serializeCloseCompleteArgsCallback(CloseCompleteArgs obj, HashMap<String, String> jsonObject)
	{
		{
			if (obj.getReason() != null) {HashMapExtensions.getItem(jsonObject).put("reason", fm.Serializer.serializeString(obj.getReason()));}
			// Only the message is kept; the deserializer wraps it in a plain Exception, so the
			// original exception class and stack trace do not come back after a round trip.
			if (obj.getException() != null) {HashMapExtensions.getItem(jsonObject).put("exceptionMessage", fm.Serializer.serializeString(obj.getException().getMessage()));}
		}
	}

	/**
	 * The nested offer/answer is stored as the complete JSON text produced by OfferAnswer.toJson,
	 * so it appears as a nested value under "offerAnswer".
	 */
	static void serializeAcceptArgsCallback(AcceptArgs obj, HashMap<String, String> jsonObject)
	{
		{
			if (obj.getOfferAnswer() != null) {HashMapExtensions.getItem(jsonObject).put("offerAnswer", OfferAnswer.toJson(obj.getOfferAnswer()));}
		}
	}

	/**
	 * Same single "offerAnswer" property as AcceptArgs; omitted when null.
	 */
	static void serializeAcceptCompleteArgsCallback(AcceptCompleteArgs obj, HashMap<String, String> jsonObject)
	{
		{
			if (obj.getOfferAnswer() != null) {HashMapExtensions.getItem(jsonObject).put("offerAnswer", OfferAnswer.toJson(obj.getOfferAnswer()));}
		}
	}

	/**
	 * Combines the "offerAnswer" and "exceptionMessage" properties; either may be missing from the
	 * output if its getter returns null.
	 */
	static void serializeAcceptFailureArgsCallback(AcceptFailureArgs obj, HashMap<String, String> jsonObject)
	{
		{
			if (obj.getOfferAnswer() != null) {HashMapExtensions.getItem(jsonObject).put("offerAnswer", OfferAnswer.toJson(obj.getOfferAnswer()));}
			if (obj.getException() != null) {HashMapExtensions.getItem(jsonObject).put("exceptionMessage", fm.Serializer.serializeString(obj.getException().getMessage()));}
		}
	}

	/**
	 * Same single optional "offerAnswer" property as the other accept argument types.
	 */
	static void serializeAcceptSuccessArgsCallback(AcceptSuccessArgs obj, HashMap<String, String> jsonObject)
	{
		{
			if (obj.getOfferAnswer() != null) {HashMapExtensions.getItem(jsonObject).put("offerAnswer", OfferAnswer.toJson(obj.getOfferAnswer()));}
		}
	}

	/**
	 * Adds nothing to the map, so no properties are written for this type, and its deserialize
	 * callback likewise reads none.
	 */
	static void serializeCreateArgsCallback(CreateArgs obj, HashMap<String, String> jsonObject)
	{
		{
		}
	}

	/**
	 * Writes no properties, matching the empty deserializeCreateCompleteArgsCallback.
	 */
	static void serializeCreateCompleteArgsCallback(CreateCompleteArgs obj, HashMap<String, String> jsonObject)
	{
		{
		}
	}

	/**
	 * Only the exception message is written; a null exception leaves the map untouched.
	 */
	static void serializeCreateFailureArgsCallback(CreateFailureArgs obj, HashMap<String, String> jsonObject)
	{
		{
			if (obj.getException() != null) {HashMapExtensions.getItem(jsonObject).put("exceptionMessage", fm.Serializer.serializeString(obj.getException().getMessage()));}
		}
	}

	/**
	 * Writes the optional "offerAnswer" produced for a successful create.
	 */
	static void serializeCreateSuccessArgsCallback(CreateSuccessArgs obj, HashMap<String, String> jsonObject)
	{
		{
			if (obj.getOfferAnswer() != null) {HashMapExtensions.getItem(jsonObject).put("offerAnswer", OfferAnswer.toJson(obj.getOfferAnswer()));}
		}
	}

	/**
	 * The candidate is nested as the JSON text from Candidate.toJson and read back with
	 * Candidate.fromJson.
	 */
	static void serializeLinkCandidateArgsCallback(LinkCandidateArgs obj, HashMap<String, String> jsonObject)
	{
		{
			if (obj.getCandidate() != null) {HashMapExtensions.getItem(jsonObject).put("candidate", Candidate.toJson(obj.getCandidate()));}
		}
	}

	/**
	 * Exception message is optional, but the role-switch flag is written on every call.
	 */
	static void serializeLinkDownArgsCallback(LinkDownArgs obj, HashMap<String, String> jsonObject)
	{
		{
			if (obj.getException() != null) {HashMapExtensions.getItem(jsonObject).put("exceptionMessage", fm.Serializer.serializeString(obj.getException().getMessage()));}
			// Wrapping the getter's value in a NullableBoolean gives it a value, so
			// "isSwitchingRoles" is present in every output of this method.
			HashMapExtensions.getItem(jsonObject).put("isSwitchingRoles", fm.Serializer.serializeBoolean(new NullableBoolean(obj.getIsSwitchingRoles())));
		}
	}

	/**
	 * "initiator" is written unconditionally, so every serialized LinkInitArgs carries it.
	 */
	static void serializeLinkInitArgsCallback(LinkInitArgs obj, HashMap<String, String> jsonObject)
	{
		{
			HashMapExtensions.getItem(jsonObject).put("initiator", fm.Serializer.serializeBoolean(new NullableBoolean(obj.getInitiator())));
		}
	}

	/**
	 * Writes the optional nested "offerAnswer", the same key read by
	 * deserializeLinkOfferAnswerArgsCallback.
	 */
	static void serializeLinkOfferAnswerArgsCallback(LinkOfferAnswerArgs obj, HashMap<String, String> jsonObject)
	{
		{
			if (obj.getOfferAnswer() != null) {HashMapExtensions.getItem(jsonObject).put("offerAnswer", OfferAnswer.toJson(obj.getOfferAnswer()));}
		}
	}

	/**
	 * No properties are written for this type.
	 */
	static void serializeLinkUpArgsCallback(LinkUpArgs obj, HashMap<String, String> jsonObject)
	{
		{
		}
	}

	/**
	 * sdpMessage and tieBreaker are omitted when null, while isOffer is written on every call.
	 */
	static void serializeOfferAnswerCallback(OfferAnswer obj, HashMap<String, String> jsonObject)
	{
		{
			if (obj.getSdpMessage() != null) {HashMapExtensions.getItem(jsonObject).put("sdpMessage", fm.Serializer.serializeString(obj.getSdpMessage()));}
			if (obj.getTieBreaker() != null) {HashMapExtensions.getItem(jsonObject).put("tieBreaker", fm.Serializer.serializeString(obj.getTieBreaker()));}
			HashMapExtensions.getItem(jsonObject).put("isOffer", fm.Serializer.serializeBoolean(new NullableBoolean(obj.getIsOffer())));
		}
	}

    /**
     * Decodes the JSON string first, then matches it exactly and case-sensitively against "early"
     * and "late"; any other text, including a differently cased word such as "Early", throws.
     */
    public static CandidateMode deserializeCandidateMode(String json) throws Exception {
		CandidateMode mode = null;
		{
			String value = fm.Serializer.deserializeString(json);
			if (value.equals("early")) {
				mode = CandidateMode.Early;
			} else {
      			if (value.equals("late")) {
        			mode = CandidateMode.Late;
      			} else {
        			throw new Exception("Unknown candidate mode.");
      			}
    		}
		}
		return mode;
	}

	/**
	 * Same exact, case-sensitive matching as the mode decoder, over the three words "private",
	 * "public" and "relay"; anything else throws.
	 */
	public static CandidateType deserializeCandidateType(String json) throws Exception
	{
		CandidateType type = null;
		{
			String value = fm.Serializer.deserializeString(json);
			if (value.equals("private")) {
				type = CandidateType.Private;

			} else if (value.equals("public")) {
				type = CandidateType.Public;

			} else if (value.equals("relay")) {
				type = CandidateType.Relay;

			} else {
				throw new Exception("Unknown candidate type.");
			}
		}
		return type;
	}

	/**
	 * Inverse of deserializeCandidateMode: Early becomes "early" and Late "late", and any other
	 * value, null included, passes null on to serializeString.
	 */
	public static String serializeCandidateMode(CandidateMode obj)
	{
		String value = null;
		{
			if (obj == CandidateMode.Early) {
				value = "early";

			} else if (obj == CandidateMode.Late) {
				value = "late";
			}
		}
		return fm.Serializer.serializeString(value);
	}

    /**
     * Inverse of deserializeCandidateType; a value matching none of the three constants, null
     * included, reaches serializeString as null.
     */
    public static String serializeCandidateType(CandidateType obj){
	    String value = null;
		{
			if (obj == CandidateType.Private) {
				value = "private";
			} else if (obj == CandidateType.Public) {
				value = "public";
			} else if (obj == CandidateType.Relay) {
				value = "relay";
			}
		}
		return fm.Serializer.serializeString(value);
    }

	/**
	 * The factory builds the empty instance and the callback fills it property by property; the
	 * returned object is whatever deserializeObject produces from those two.
	 */
	public static AcceptArgs deserializeAcceptArgs(String json) throws Exception
	{
		// Checked exceptions cannot cross EmptyFunction.invoke, so a failing factory is reported
		// to deserializeObject as a null instance.
		AcceptArgs obj = fm.Serializer.deserializeObject(json, new EmptyFunction<AcceptArgs>() {
			public AcceptArgs invoke() {
				try {
					return createAcceptArgs();
				} catch (Exception ex) {
					return null;
				}
			}
		}, new DeserializeCallback<AcceptArgs>() {
			// Exceptions from a property are caught and dropped, so a property whose value fails
			// to parse keeps the value the factory gave it.
			public void invoke(AcceptArgs obj, String name, String json) {
				try {
					deserializeAcceptArgsCallback(obj, name, json);
				} catch (Exception ex) {
				}
			}
		});
		return obj;
	}

     /**
      * Matches property names exactly; any unknown name, or a null name, is ignored, so extra JSON
      * fields do not cause errors.
      */
     static void deserializeAcceptArgsCallback(AcceptArgs obj, String name, String json) throws Exception {
		{
			if (name != null) {if (name.equals("offerAnswer")) {
					obj.setOfferAnswer(OfferAnswer.fromJson(json));
					return;
				}}
			return;
    	}
	}

	/**
	 * AcceptArgs is built around a fresh OfferAnswer, which remains in place when the JSON has no
	 * "offerAnswer" and is replaced when it does.
	 */
	static AcceptArgs createAcceptArgs() throws Exception {
		return new AcceptArgs(
			new OfferAnswer()
			);
	}

	/**
	 * Same factory-plus-callback deserialization as deserializeAcceptArgs, for the completion
	 * arguments.
	 */
	public static AcceptCompleteArgs deserializeAcceptCompleteArgs(String json) throws Exception
	{
		AcceptCompleteArgs obj = fm.Serializer.deserializeObject(json, new EmptyFunction<AcceptCompleteArgs>() {
			public AcceptCompleteArgs invoke() {
				try {
					return createAcceptCompleteArgs();
				} catch (Exception ex) {
					return null;
				}
			}
		}, new DeserializeCallback<AcceptCompleteArgs>() {
			public void invoke(AcceptCompleteArgs obj, String name, String json) {
				try {
					deserializeAcceptCompleteArgsCallback(obj, name, json);
				} catch (Exception ex) {
				}
			}
		});
		return obj;
	}

     /**
      * Reads only "offerAnswer"; other names fall through without effect.
      */
     static void deserializeAcceptCompleteArgsCallback(AcceptCompleteArgs obj, String name, String json) throws Exception {
		{
			if (name != null) {if (name.equals("offerAnswer")) {
					obj.setOfferAnswer(OfferAnswer.fromJson(json));
					return;
				}}
    	}
	}

	/**
	 * Built with no arguments; unlike AcceptArgs, no offer/answer is present until the JSON sets
	 * one.
	 */
	static AcceptCompleteArgs createAcceptCompleteArgs() {
		return new AcceptCompleteArgs(
			);
	}

	/**
	 * Deserializes accept failures through the same factory and property callback pattern.
	 */
	public static AcceptFailureArgs deserializeAcceptFailureArgs(String json) throws Exception
	{
		AcceptFailureArgs obj = fm.Serializer.deserializeObject(json, new EmptyFunction<AcceptFailureArgs>() {
			public AcceptFailureArgs invoke() {
				try {
					return createAcceptFailureArgs();
				} catch (Exception ex) {
					return null;
				}
			}
		}, new DeserializeCallback<AcceptFailureArgs>() {
			public void invoke(AcceptFailureArgs obj, String name, String json) {
				try {
					deserializeAcceptFailureArgsCallback(obj, name, json);
				} catch (Exception ex) {
				}
			}
		});
		return obj;
	}

     /**
      * Restores the offer/answer and rebuilds the exception from its message; a property not named
      * here is skipped.
      */
     static void deserializeAcceptFailureArgsCallback(AcceptFailureArgs obj, String name, String json) throws Exception {
		{
			if (name != null) {if (name.equals("offerAnswer")) {
					obj.setOfferAnswer(OfferAnswer.fromJson(json));
					return;
				}
				if (name.equals("exceptionMessage")) {
					// A new generic Exception carrying only the message is created, since the
					// message is all that serializeAcceptFailureArgsCallback wrote.
					obj.setException(new Exception(fm.Serializer.deserializeString(json)));
					return;
				}}		}
    	}

	/**
	 * Empty instance that the property callback fills in.
	 */
	static AcceptFailureArgs createAcceptFailureArgs() {
		return new AcceptFailureArgs(
			);
	}

	/**
	 * Deserializes accept successes, whose only property is "offerAnswer".
	 */
	public static AcceptSuccessArgs deserializeAcceptSuccessArgs(String json) throws Exception
	{
		AcceptSuccessArgs obj = fm.Serializer.deserializeObject(json, new EmptyFunction<AcceptSuccessArgs>() {
			public AcceptSuccessArgs invoke() {
				try {
					return createAcceptSuccessArgs();
				} catch (Exception ex) {
					return null;
				}
			}
		}, new DeserializeCallback<AcceptSuccessArgs>() {
			public void invoke(AcceptSuccessArgs obj, String name, String json) {
				try {
					deserializeAcceptSuccessArgsCallback(obj, name, json);
				} catch (Exception ex) {
				}
			}
		});
		return obj;
	}

     /**
      * Reads only "offerAnswer".
      */
     static void deserializeAcceptSuccessArgsCallback(AcceptSuccessArgs obj, String name, String json) throws Exception {
		{
			if (name != null) {if (name.equals("offerAnswer")) {
					obj.setOfferAnswer(OfferAnswer.fromJson(json));
					return;
				}}		}
	}

	/**
	 * Empty instance for the property callback to fill.
	 */
	static AcceptSuccessArgs createAcceptSuccessArgs() {
		return new AcceptSuccessArgs(
			);
	}

	/**
	 * Reads a single candidate object; its two properties are handled by
	 * deserializeCandidateCallback.
	 */
	public static Candidate deserializeCandidate(String json) throws Exception
	{
		Candidate obj = fm.Serializer.deserializeObject(json, new EmptyFunction<Candidate>() {
			public Candidate invoke() {
				try {
					return createCandidate();
				} catch (Exception ex) {
					return null;
				}
			}
		}, new DeserializeCallback<Candidate>() {
			public void invoke(Candidate obj, String name, String json) {
				try {
					deserializeCandidateCallback(obj, name, json);
				} catch (Exception ex) {
				}
			}
		});
		return obj;
	}

	/**
	 * Uses the array form of the object deserializer with the same candidate factory and callback,
	 * so each element is filled exactly like a single candidate.
	 */
	public static Candidate[] deserializeCandidateArray(String json) throws Exception
	{
		ArrayList<Candidate> list = fm.Serializer.deserializeObjectArray(json, new EmptyFunction<Candidate>() {
			public Candidate invoke() {
				try {
					return createCandidate();
				} catch (Exception ex) {
					return null;
				}
			}
		}, new DeserializeCallback<Candidate>() {
			public void invoke(Candidate obj, String name, String json) {
				try {
					deserializeCandidateCallback(obj, name, json);
				} catch (Exception ex) {
				}
			}
		});
		// A null list from deserializeObjectArray is passed on as a null array instead of an empty
		// one.
		Candidate[] array = null;
		if (list != null) {
			// The zero-length array only supplies the element type; toArray allocates one of the
			// list's size.
			array = list.toArray(new Candidate[0]);
		}
		return array;
	}

     /**
      * Sets the SDP attribute and media index; other names are ignored.
      */
     static void deserializeCandidateCallback(Candidate obj, String name, String json) throws Exception {
		{
			if (name != null) {
				if (name.equals("sdpCandidateAttribute")) {
					// A null decoded value leaves the attribute unset rather than storing "a="
					// alone.
					String value = fm.Serializer.deserializeString(json);
					if (value != null) {
						// Normalizes the attribute to carry the SDP "a=" line prefix, e.g. "x"
						// becomes "a=x" while "a=x" is kept as is; serializeCandidateCallback
						// applies the same rule when writing.
						if (!value.startsWith("a=")) {
							value = "a=" + value;
						}
						obj.setSdpCandidateAttribute(value);
					}
					return;
				}
				// The media index is taken as decoded by deserializeInteger, with no range check
				// here.
				if (name.equals("sdpMediaIndex")) {
					obj.setSdpMediaIndex(fm.Serializer.deserializeInteger(json));
					return;
				}
			}
		}
	}

	/**
	 * Empty candidate that the property callback fills.
	 */
	static Candidate createCandidate() {
		return new Candidate(
			);
	}

	/**
	 * Deserializes close arguments, whose only property is the reason text.
	 */
	public static CloseArgs deserializeCloseArgs(String json) throws Exception
	{
		CloseArgs obj = fm.Serializer.deserializeObject(json, new EmptyFunction<CloseArgs>() {
			public CloseArgs invoke() {
				try {
					return createCloseArgs();
				} catch (Exception ex) {
					return null;
				}
			}
		}, new DeserializeCallback<CloseArgs>() {
			public void invoke(CloseArgs obj, String name, String json) {
				try {
					deserializeCloseArgsCallback(obj, name, json);
				} catch (Exception ex) {
				}
			}
		});
		return obj;
	}

     /**
      * Reads only "reason"; a missing reason leaves the field as the no-argument constructor set
      * it.
      */
     static void deserializeCloseArgsCallback(CloseArgs obj, String name, String json) throws Exception {
		{
			if (name != null) {if (name.equals("reason")) {
					obj.setReason(fm.Serializer.deserializeString(json));
					return;
				}}
			return;
    	}
	}

	/**
	 * Empty instance for the property callback.
	 */
	static CloseArgs createCloseArgs() {
		return new CloseArgs(
			);
	}

	/**
	 * Deserializes close completions, carrying a reason and an exception message.
	 */
	public static CloseCompleteArgs deserializeCloseCompleteArgs(String json) throws Exception
	{
		CloseCompleteArgs obj = fm.Serializer.deserializeObject(json, new EmptyFunction<CloseCompleteArgs>() {
			public CloseCompleteArgs invoke() {
				try {
					return createCloseCompleteArgs();
				} catch (Exception ex) {
					return null;
				}
			}
		}, new DeserializeCallback<CloseCompleteArgs>() {
			public void invoke(CloseCompleteArgs obj, String name, String json) {
				try {
					deserializeCloseCompleteArgsCallback(obj, name, json);
				} catch (Exception ex) {
				}
			}
		});
		return obj;
	}

     /**
      * Each recognized name returns right after setting its property; any other name reaches the
      * final return unchanged.
      */
     static void deserializeCloseCompleteArgsCallback(CloseCompleteArgs obj, String name, String json) throws Exception {
		{
			if (name != null) {
				if (name.equals("reason")) {
					obj.setReason(fm.Serializer.deserializeString(json));
					return;
				}
				if (name.equals("exceptionMessage")) {
					obj.setException(new Exception(fm.Serializer.deserializeString(json)));
					return;
				}
			}		return;
    	}
	}

	/**
	 * Empty instance for the property callback.
	 */
	static CloseCompleteArgs createCloseCompleteArgs() {
		return new CloseCompleteArgs(
			);
	}

	/**
	 * Deserializes CreateArgs; since its callback reads nothing, the result is just the factory's
	 * empty instance as passed through deserializeObject.
	 */
	public static CreateArgs deserializeCreateArgs(String json) throws Exception
	{
		CreateArgs obj = fm.Serializer.deserializeObject(json, new EmptyFunction<CreateArgs>() {
			public CreateArgs invoke() {
				try {
					return createCreateArgs();
				} catch (Exception ex) {
					return null;
				}
			}
		}, new DeserializeCallback<CreateArgs>() {
			public void invoke(CreateArgs obj, String name, String json) {
				try {
					deserializeCreateArgsCallback(obj, name, json);
				} catch (Exception ex) {
				}
			}
		});
		return obj;
	}

     /**
      * Ignores every property, matching serializeCreateArgsCallback, which writes none.
      */
     static void deserializeCreateArgsCallback(CreateArgs obj, String name, String json) {
		{
		}
	}

	/**
	 * Empty instance returned as is.
	 */
	static CreateArgs createCreateArgs() {
		return new CreateArgs(
			);
	}

	/**
	 * Same empty-property deserialization as CreateArgs.
	 */
	public static CreateCompleteArgs deserializeCreateCompleteArgs(String json) throws Exception
	{
		CreateCompleteArgs obj = fm.Serializer.deserializeObject(json, new EmptyFunction<CreateCompleteArgs>() {
			public CreateCompleteArgs invoke() {
				try {
					return createCreateCompleteArgs();
				} catch (Exception ex) {
					return null;
				}
			}
		}, new DeserializeCallback<CreateCompleteArgs>() {
			public void invoke(CreateCompleteArgs obj, String name, String json) {
				try {
					deserializeCreateCompleteArgsCallback(obj, name, json);
				} catch (Exception ex) {
				}
			}
		});
		return obj;
	}

     /**
      * Ignores all properties.
      */
     static void deserializeCreateCompleteArgsCallback(CreateCompleteArgs obj, String name, String json) {
		{
		}
	}

	/**
	 * Empty instance returned as is.
	 */
	static CreateCompleteArgs createCreateCompleteArgs() {
		return new CreateCompleteArgs(
			);
	}

	/**
	 * Deserializes create failures, whose only property is the exception message.
	 */
	public static CreateFailureArgs deserializeCreateFailureArgs(String json) throws Exception
	{
		CreateFailureArgs obj = fm.Serializer.deserializeObject(json, new EmptyFunction<CreateFailureArgs>() {
			public CreateFailureArgs invoke() {
				try {
					return createCreateFailureArgs();
				} catch (Exception ex) {
					return null;
				}
			}
		}, new DeserializeCallback<CreateFailureArgs>() {
			public void invoke(CreateFailureArgs obj, String name, String json) {
				try {
					deserializeCreateFailureArgsCallback(obj, name, json);
				} catch (Exception ex) {
				}
			}
		});
		return obj;
	}

     /**
      * Rebuilds the exception as a plain Exception holding only the message.
      */
     static void deserializeCreateFailureArgsCallback(CreateFailureArgs obj, String name, String json) throws Exception {
		{
			if (name != null) {if (name.equals("exceptionMessage")) {
					obj.setException(new Exception(fm.Serializer.deserializeString(json)));
					return;
				}}		return;
    	}
	}

	/**
	 * Empty instance for the property callback.
	 */
	static CreateFailureArgs createCreateFailureArgs() {
		return new CreateFailureArgs(
			);
	}

	/**
	 * Deserializes create successes, whose only property is the nested offer/answer.
	 */
	public static CreateSuccessArgs deserializeCreateSuccessArgs(String json) throws Exception
	{
		CreateSuccessArgs obj = fm.Serializer.deserializeObject(json, new EmptyFunction<CreateSuccessArgs>() {
			public CreateSuccessArgs invoke() {
				try {
					return createCreateSuccessArgs();
				} catch (Exception ex) {
					return null;
				}
			}
		}, new DeserializeCallback<CreateSuccessArgs>() {
			public void invoke(CreateSuccessArgs obj, String name, String json) {
				try {
					deserializeCreateSuccessArgsCallback(obj, name, json);
				} catch (Exception ex) {
				}
			}
		});
		return obj;
	}

     /**
      * Reads only "offerAnswer" through OfferAnswer.fromJson.
      */
     static void deserializeCreateSuccessArgsCallback(CreateSuccessArgs obj, String name, String json) throws Exception {
		{
			if (name != null) {if (name.equals("offerAnswer")) {
					obj.setOfferAnswer(OfferAnswer.fromJson(json));
					return;
				}}			return;
    	}
	}

	/**
	 * Empty instance for the property callback.
	 */
	static CreateSuccessArgs createCreateSuccessArgs() {
		return new CreateSuccessArgs(
			);
	}

	/**
	 * Deserializes candidate notifications, whose only property is the nested candidate.
	 */
	public static LinkCandidateArgs deserializeLinkCandidateArgs(String json) throws Exception
	{
		LinkCandidateArgs obj = fm.Serializer.deserializeObject(json, new EmptyFunction<LinkCandidateArgs>() {
			public LinkCandidateArgs invoke() {
				try {
					return createLinkCandidateArgs();
				} catch (Exception ex) {
					return null;
				}
			}
		}, new DeserializeCallback<LinkCandidateArgs>() {
			public void invoke(LinkCandidateArgs obj, String name, String json) {
				try {
					deserializeLinkCandidateArgsCallback(obj, name, json);
				} catch (Exception ex) {
				}
			}
		});
		return obj;
	}

     static void deserializeLinkCandidateArgsCallback(LinkCandidateArgs obj, String name, String json) throws Exception {
		{
			 // The nested candidate goes through Candidate.fromJson, the counterpart of the
			 // Candidate.toJson used when writing.
			 if (name != null) {if (name.equals("candidate")) {
					obj.setCandidate(Candidate.fromJson(json));
				}}			return;
    	}
	}

	/**
	 * Empty instance for the property callback.
	 */
	static LinkCandidateArgs createLinkCandidateArgs() {
		return new LinkCandidateArgs(
			);
	}

	/**
	 * Deserializes link-down arguments: an exception message plus the role-switch flag.
	 */
	public static LinkDownArgs deserializeLinkDownArgs(String json) throws Exception
	{
		LinkDownArgs obj = fm.Serializer.deserializeObject(json, new EmptyFunction<LinkDownArgs>() {
			public LinkDownArgs invoke() {
				try {
					return createLinkDownArgs();
				} catch (Exception ex) {
					return null;
				}
			}
		}, new DeserializeCallback<LinkDownArgs>() {
			public void invoke(LinkDownArgs obj, String name, String json) {
				try {
					deserializeLinkDownArgsCallback(obj, name, json);
				} catch (Exception ex) {
				}
			}
		});
		return obj;
	}

     /**
      * Restores the exception from its message and the role-switch flag from its JSON boolean.
      */
     static void deserializeLinkDownArgsCallback(LinkDownArgs obj, String name, String json) throws Exception {
		{
			if (name != null) {if (name.equals("exceptionMessage")) {
					obj.setException(new Exception(fm.Serializer.deserializeString(json)));
					return;
				}
				if (name.equals("isSwitchingRoles")) {
					NullableBoolean deserializedValue = fm.Serializer.deserializeBoolean(json);
					// The flag is set only when the JSON gave a real boolean; a null value keeps
					// the instance's existing flag.
					if (deserializedValue.getHasValue()) {
						obj.setIsSwitchingRoles(deserializedValue.getValue());
					}
					return;
				}}			return;
    	}
	}

	/**
	 * Empty instance whose flag stays at its constructor value unless the JSON supplies one.
	 */
	static LinkDownArgs createLinkDownArgs() {
		return new LinkDownArgs(
			);
	}

	/**
	 * Deserializes link-init arguments, whose only property is the initiator flag.
	 */
	public static LinkInitArgs deserializeLinkInitArgs(String json) throws Exception
	{
		LinkInitArgs obj = fm.Serializer.deserializeObject(json, new EmptyFunction<LinkInitArgs>() {
			public LinkInitArgs invoke() {
				try {
					return createLinkInitArgs();
				} catch (Exception ex) {
					return null;
				}
			}
		}, new DeserializeCallback<LinkInitArgs>() {
			public void invoke(LinkInitArgs obj, String name, String json) {
				try {
					deserializeLinkInitArgsCallback(obj, name, json);
				} catch (Exception ex) {
				}
			}
		});
		return obj;
	}

     /**
      * Like isSwitchingRoles, a JSON null leaves initiator at the value the constructor gave it.
      */
     static void deserializeLinkInitArgsCallback(LinkInitArgs obj, String name, String json) throws Exception {
		{
			if (name != null) {if (name.equals("initiator")) {
					NullableBoolean deserializedValue = fm.Serializer.deserializeBoolean(json);
					if (deserializedValue.getHasValue()) {
						obj.setInitiator(deserializedValue.getValue());
					}
					return;
				}}			return;
    	}
	}

	/**
	 * Empty instance for the property callback.
	 */
	static LinkInitArgs createLinkInitArgs() {
		return new LinkInitArgs(
			);
	}

	/**
	 * Deserializes offer/answer notifications, whose only property is the nested offer/answer.
	 */
	public static LinkOfferAnswerArgs deserializeLinkOfferAnswerArgs(String json) throws Exception
	{
		LinkOfferAnswerArgs obj = fm.Serializer.deserializeObject(json, new EmptyFunction<LinkOfferAnswerArgs>() {
			public LinkOfferAnswerArgs invoke() {
				try {
					return createLinkOfferAnswerArgs();
				} catch (Exception ex) {
					return null;
				}
			}
		}, new DeserializeCallback<LinkOfferAnswerArgs>() {
			public void invoke(LinkOfferAnswerArgs obj, String name, String json) {
				try {
					deserializeLinkOfferAnswerArgsCallback(obj, name, json);
				} catch (Exception ex) {
				}
			}
		});
		return obj;
	}

     /**
      * Reads only "offerAnswer" through OfferAnswer.fromJson.
      */
     static void deserializeLinkOfferAnswerArgsCallback(LinkOfferAnswerArgs obj, String name, String json) throws Exception {
		{
			if (name != null) {
			if (name.equals("offerAnswer")) {
					obj.setOfferAnswer(OfferAnswer.fromJson(json));
					return;
				}}			return;
    	}
	}

	/**
	 * Empty instance for the property callback.
	 */
	static LinkOfferAnswerArgs createLinkOfferAnswerArgs() {
		return new LinkOfferAnswerArgs(
			);
	}

	/**
	 * Deserializes LinkUpArgs; with no properties read, the result is just the factory's instance
	 * as passed through deserializeObject.
	 */
	public static LinkUpArgs deserializeLinkUpArgs(String json) throws Exception
	{
		LinkUpArgs obj = fm.Serializer.deserializeObject(json, new EmptyFunction<LinkUpArgs>() {
			public LinkUpArgs invoke() {
				try {
					return createLinkUpArgs();
				} catch (Exception ex) {
					return null;
				}
			}
		}, new DeserializeCallback<LinkUpArgs>() {
			public void invoke(LinkUpArgs obj, String name, String json) {
				try {
					deserializeLinkUpArgsCallback(obj, name, json);
				} catch (Exception ex) {
				}
			}
		});
		return obj;
	}

     /**
      * Ignores all properties, matching the empty serializer callback.
      */
     static void deserializeLinkUpArgsCallback(LinkUpArgs obj, String name, String json) {
		{
		}
	}

	/**
	 * Empty instance returned as is.
	 */
	static LinkUpArgs createLinkUpArgs() {
		return new LinkUpArgs(
			);
	}

	/**
	 * Deserializes an offer/answer with its SDP text, tie-breaker and offer flag.
	 */
	public static OfferAnswer deserializeOfferAnswer(String json) throws Exception
	{
		OfferAnswer obj = fm.Serializer.deserializeObject(json, new EmptyFunction<OfferAnswer>() {
			public OfferAnswer invoke() {
				try {
					return createOfferAnswer();
				} catch (Exception ex) {
					return null;
				}
			}
		}, new DeserializeCallback<OfferAnswer>() {
			public void invoke(OfferAnswer obj, String name, String json) {
				try {
					deserializeOfferAnswerCallback(obj, name, json);
				} catch (Exception ex) {
				}
			}
		});
		return obj;
	}

     /**
      * The two strings are stored as decoded, so a JSON null becomes a null property.
      */
     static void deserializeOfferAnswerCallback(OfferAnswer obj, String name, String json) throws Exception {
		{
			if (name != null) {if (name.equals("sdpMessage")) {
					obj.setSdpMessage(fm.Serializer.deserializeString(json));
					return;
				}
				if (name.equals("tieBreaker")) {
					obj.setTieBreaker(fm.Serializer.deserializeString(json));
					return;
				}
				if (name.equals("isOffer")) {
					// A missing or null JSON value sets isOffer to false instead of leaving the
					// property unchanged, unlike initiator and isSwitchingRoles.
					NullableBoolean deserializedValue = fm.Serializer.deserializeBoolean(json);
					obj.setIsOffer(deserializedValue.getHasValue() && deserializedValue.getValue());
					return;
				}}			return;
    	}
	}

	/**
	 * Empty offer/answer that the property callback fills.
	 */
	static OfferAnswer createOfferAnswer() {
		return new OfferAnswer(
			);
	}

	/**
	 * Each object serializer wraps its map-filling method so exceptions are caught and dropped; if
	 * one occurs, the map holds only the properties added before it.
	 */
	public static String serializeCloseArgs(CloseArgs obj)
	{
		String json = fm.Serializer.serializeObject(obj, new SerializeCallback<CloseArgs>() {
			public void invoke(CloseArgs obj, HashMap<String, String> jsonObject) {
				try {
					serializeCloseArgsCallback(obj, jsonObject);
				} catch (Exception ex) {
				}
			}
		});
		return json;
	}

	/**
	 * Serializes close completions through serializeCloseCompleteArgsCallback.
	 */
	public static String serializeCloseCompleteArgs(CloseCompleteArgs obj)
	{
		String json = fm.Serializer.serializeObject(obj, new SerializeCallback<CloseCompleteArgs>() {
			public void invoke(CloseCompleteArgs obj, HashMap<String, String> jsonObject) {
				try {
					serializeCloseCompleteArgsCallback(obj, jsonObject);
				} catch (Exception ex) {
				}
			}
		});
		return json;
	}

	/**
	 * Serializes accept arguments; the nested offer/answer is written by OfferAnswer.toJson inside
	 * the callback.
	 */
	public static String serializeAcceptArgs(AcceptArgs obj)
	{
		String json = fm.Serializer.serializeObject(obj, new SerializeCallback<AcceptArgs>() {
			public void invoke(AcceptArgs obj, HashMap<String, String> jsonObject) {
				try {
					serializeAcceptArgsCallback(obj, jsonObject);
				} catch (Exception ex) {
				}
			}
		});
		return json;
	}

	/**
	 * Serializes accept completions with the same optional "offerAnswer" key.
	 */
	public static String serializeAcceptCompleteArgs(AcceptCompleteArgs obj)
	{
		String json = fm.Serializer.serializeObject(obj, new SerializeCallback<AcceptCompleteArgs>() {
			public void invoke(AcceptCompleteArgs obj, HashMap<String, String> jsonObject) {
				try {
					serializeAcceptCompleteArgsCallback(obj, jsonObject);
				} catch (Exception ex) {
				}
			}
		});
		return json;
	}

	/**
	 * Serializes accept failures, the offer/answer together with the exception message.
	 */
	public static String serializeAcceptFailureArgs(AcceptFailureArgs obj)
	{
		String json = fm.Serializer.serializeObject(obj, new SerializeCallback<AcceptFailureArgs>() {
			public void invoke(AcceptFailureArgs obj, HashMap<String, String> jsonObject) {
				try {
					serializeAcceptFailureArgsCallback(obj, jsonObject);
				} catch (Exception ex) {
				}
			}
		});
		return json;
	}

	/**
	 * Serializes accept successes with the optional "offerAnswer".
	 */
	public static String serializeAcceptSuccessArgs(AcceptSuccessArgs obj)
	{
		String json = fm.Serializer.serializeObject(obj, new SerializeCallback<AcceptSuccessArgs>() {
			public void invoke(AcceptSuccessArgs obj, HashMap<String, String> jsonObject) {
				try {
					serializeAcceptSuccessArgsCallback(obj, jsonObject);
				} catch (Exception ex) {
				}
			}
		});
		return json;
	}

	/**
	 * Serializes CreateArgs; its callback adds no properties.
	 */
	public static String serializeCreateArgs(CreateArgs obj)
	{
		String json = fm.Serializer.serializeObject(obj, new SerializeCallback<CreateArgs>() {
			public void invoke(CreateArgs obj, HashMap<String, String> jsonObject) {
				try {
					serializeCreateArgsCallback(obj, jsonObject);
				} catch (Exception ex) {
				}
			}
		});
		return json;
	}

	/**
	 * Serializes CreateCompleteArgs; its callback adds no properties.
	 */
	public static String serializeCreateCompleteArgs(CreateCompleteArgs obj)
	{
		String json = fm.Serializer.serializeObject(obj, new SerializeCallback<CreateCompleteArgs>() {
			public void invoke(CreateCompleteArgs obj, HashMap<String, String> jsonObject) {
				try {
					serializeCreateCompleteArgsCallback(obj, jsonObject);
				} catch (Exception ex) {
				}
			}
		});
		return json;
	}

	/**
	 * Serializes create failures, whose only property is the exception message.
	 */
	public static String serializeCreateFailureArgs(CreateFailureArgs obj)
	{
		String json = fm.Serializer.serializeObject(obj, new SerializeCallback<CreateFailureArgs>() {
			public void invoke(CreateFailureArgs obj, HashMap<String, String> jsonObject) {
				try {
					serializeCreateFailureArgsCallback(obj, jsonObject);
				} catch (Exception ex) {
				}
			}
		});
		return json;
	}

	/**
	 * Serializes create successes with the optional "offerAnswer".
	 */
	public static String serializeCreateSuccessArgs(CreateSuccessArgs obj)
	{
		String json = fm.Serializer.serializeObject(obj, new SerializeCallback<CreateSuccessArgs>() {
			public void invoke(CreateSuccessArgs obj, HashMap<String, String> jsonObject) {
				try {
					serializeCreateSuccessArgsCallback(obj, jsonObject);
				} catch (Exception ex) {
				}
			}
		});
		return json;
	}

	/**
	 * Serializes candidate notifications, nesting the candidate's JSON.
	 */
	public static String serializeLinkCandidateArgs(LinkCandidateArgs obj)
	{
		String json = fm.Serializer.serializeObject(obj, new SerializeCallback<LinkCandidateArgs>() {
			public void invoke(LinkCandidateArgs obj, HashMap<String, String> jsonObject) {
				try {
					serializeLinkCandidateArgsCallback(obj, jsonObject);
				} catch (Exception ex) {
				}
			}
		});
		return json;
	}

	/**
	 * Serializes link-down arguments, which always include "isSwitchingRoles".
	 */
	public static String serializeLinkDownArgs(LinkDownArgs obj)
	{
		String json = fm.Serializer.serializeObject(obj, new SerializeCallback<LinkDownArgs>() {
			public void invoke(LinkDownArgs obj, HashMap<String, String> jsonObject) {
				try {
					serializeLinkDownArgsCallback(obj, jsonObject);
				} catch (Exception ex) {
				}
			}
		});
		return json;
	}

	/**
	 * Serializes link-init arguments, which always include "initiator".
	 */
	public static String serializeLinkInitArgs(LinkInitArgs obj)
	{
		String json = fm.Serializer.serializeObject(obj, new SerializeCallback<LinkInitArgs>() {
			public void invoke(LinkInitArgs obj, HashMap<String, String> jsonObject) {
				try {
					serializeLinkInitArgsCallback(obj, jsonObject);
				} catch (Exception ex) {
				}
			}
		});
		return json;
	}

	/**
	 * Serializes offer/answer notifications with the optional nested "offerAnswer".
	 */
	public static String serializeLinkOfferAnswerArgs(LinkOfferAnswerArgs obj)
	{
		String json = fm.Serializer.serializeObject(obj, new SerializeCallback<LinkOfferAnswerArgs>() {
			public void invoke(LinkOfferAnswerArgs obj, HashMap<String, String> jsonObject) {
				try {
					serializeLinkOfferAnswerArgsCallback(obj, jsonObject);
				} catch (Exception ex) {
				}
			}
		});
		return json;
	}

	/**
	 * Serializes LinkUpArgs; its callback adds no properties.
	 */
	public static String serializeLinkUpArgs(LinkUpArgs obj)
	{
		String json = fm.Serializer.serializeObject(obj, new SerializeCallback<LinkUpArgs>() {
			public void invoke(LinkUpArgs obj, HashMap<String, String> jsonObject) {
				try {
					serializeLinkUpArgsCallback(obj, jsonObject);
				} catch (Exception ex) {
				}
			}
		});
		return json;
	}

	/**
	 * Serializes an offer/answer through serializeOfferAnswerCallback, the counterpart of
	 * deserializeOfferAnswerCallback.
	 */
	public static String serializeOfferAnswer(OfferAnswer obj)
	{
		String json = fm.Serializer.serializeObject(obj, new SerializeCallback<OfferAnswer>() {
			public void invoke(OfferAnswer obj, HashMap<String, String> jsonObject) {
				try {
					serializeOfferAnswerCallback(obj, jsonObject);
				} catch (Exception ex) {
				}
			}
		});
		return json;
	}

	/**
	 * Each element is written by serializeCandidateCallback, the same routine used for a single
	 * candidate, so array and single forms share keys.
	 */
	public static String serializeCandidateArray(Candidate[] array)
	{
		String json = fm.Serializer.serializeObjectArray(array, new SerializeCallback<Candidate>() {
			public void invoke(Candidate obj, HashMap<String, String> jsonObject) {
				try {
					serializeCandidateCallback(obj, jsonObject);
				} catch (Exception ex) {
				}
			}
		});
		return json;
	}

	/**
	 * Unlike the other callbacks this one declares no checked exception, yet it is still called
	 * inside the same catch-all wrappers.
	 */
	static void serializeCandidateCallback(Candidate obj, HashMap<String, String> jsonObject) {
		{
			String candidateAttribute = obj.getSdpCandidateAttribute();
			if (candidateAttribute != null) {
				// Ensures the written attribute begins with "a=", e.g. "x" is written as "a=x", so
				// both directions agree on the prefixed form.
				if (!candidateAttribute.startsWith("a=")) {
					candidateAttribute = "a=" + candidateAttribute;
				}
				HashMapExtensions.getItem(jsonObject).put("sdpCandidateAttribute", fm.Serializer.serializeString(candidateAttribute));
			}

			// The media index is written on every call, with no null check like the one the
			// attribute gets.
			HashMapExtensions.getItem(jsonObject).put("sdpMediaIndex", fm.Serializer.serializeInteger(obj.getSdpMediaIndex()));
		}
	}

	/**
	 * Serializes one candidate with the same callback the array serializer uses.
	 */
	public static String serializeCandidate(Candidate obj)
	{
		String json = fm.Serializer.serializeObject(obj, new SerializeCallback<Candidate>() {
			public void invoke(Candidate obj, HashMap<String, String> jsonObject) {
				try {
					serializeCandidateCallback(obj, jsonObject);
				} catch (Exception ex) {
				}
			}
		});
		return json;
	}

	/**
	 * Builds the JSON array by hand: each mode goes through serializeCandidateMode, the results
	 * are joined with commas and wrapped in brackets, so two modes give "[" + first + "," + second
	 * + "]".
	 */
	public static String serializeCandidateModeArray(CandidateMode[] array)
	{
		StringBuilder json = new StringBuilder();
		{
			// The output slots match the input length one to one, so element order is preserved.
			String[] modes = new String[ArrayExtensions.getLength(array)];
			for (int ii = 0; ii < ArrayExtensions.getLength(array); ii++) {
				modes[ii] = serializeCandidateMode(array[ii]);
			}
			// Brackets are added around the joined text; an empty input yields "[]" from an empty
			// join.
			json.append("[");
			json.append(fm.StringExtensions.join(",", modes));
			json.append("]");
		}
		return json.toString();
	}

	/**
	 * Same hand-built array form as serializeCandidateModeArray, using serializeCandidateType for
	 * each element.
	 */
	public static String serializeCandidateTypeArray(CandidateType[] array)
	{
		StringBuilder json = new StringBuilder();
		{
			String[] types = new String[ArrayExtensions.getLength(array)];
			for (int ii = 0; ii < ArrayExtensions.getLength(array); ii++) {
				types[ii] = serializeCandidateType(array[ii]);
			}
			json.append("[");
			json.append(fm.StringExtensions.join(",", types));
			json.append("]");
		}
		return json.toString();
	}

	/**
	 * Returns null unless the text is a non-empty, non-"null" string at least two characters long
	 * that starts with '[' and ends with ']'.
	 */
	public static CandidateMode[] deserializeCandidateModeArray(String json) throws Exception
	{
		CandidateMode[] array = null;
		{
			// Every condition must hold before any parsing, so text such as "null" or an
			// unbracketed value gives null instead of throwing.
			if (!fm.StringExtensions.isNullOrEmpty(json) && !json.equals("null") && fm.StringExtensions.getLength(json) >= 2 && json.charAt(0) == '[' && json.charAt(fm.StringExtensions.getLength(json) - 1) == ']') {
				// Starting at index 1 and taking length minus two characters keeps what lies
				// between the brackets, e.g. a 16-character "[\"early\",\"late\"]" leaves the
				// 14-character interior.
				json = fm.StringExtensions.substring(json, 1, fm.StringExtensions.getLength(json) - 2);
				// Splitting on commas is enough here because the mode words themselves contain no
				// commas.
				String[] modes = fm.StringExtensions.split(json, new char[] { ',' });
				array = new CandidateMode[ArrayExtensions.getLength(modes)];
				for (int ii = 0; ii < ArrayExtensions.getLength(modes); ii++) {
					// Each piece is decoded by deserializeCandidateMode, so a single unknown word
					// throws and aborts the whole array.
					array[ii] = deserializeCandidateMode(modes[ii]);
				}
			}
		}
		return array;
	}

	/**
	 * Parses a bracketed list of candidate types the same way as deserializeCandidateModeArray,
	 * returning null for text that is not bracketed and throwing on an unknown type word.
	 */
	public static CandidateType[] deserializeCandidateTypeArray(String json) throws Exception
	{
		CandidateType[] array = null;
		{
			if (!fm.StringExtensions.isNullOrEmpty(json) && !json.equals("null") && fm.StringExtensions.getLength(json) >= 2 && json.charAt(0) == '[' && json.charAt(fm.StringExtensions.getLength(json) - 1) == ']') {
				json = fm.StringExtensions.substring(json, 1, fm.StringExtensions.getLength(json) - 2);
				String[] types = fm.StringExtensions.split(json, new char[] { ',' });
				array = new CandidateType[ArrayExtensions.getLength(types)];
				for (int ii = 0; ii < ArrayExtensions.getLength(types); ii++) {
					array[ii] = deserializeCandidateType(types[ii]);
				}
			}
		}
		return array;
	}


}
