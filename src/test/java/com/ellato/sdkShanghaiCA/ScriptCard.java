/*
 * Fakes the SIM card that the link stub reaches. transmit stores each APDU as hex text in sent,
 * then answers from the prefixes scripted through answer, checked in the order they were added.
 * Tests script the card first and afterwards read the traffic back with sent(prefix).
 */
package com.ellato.sdkShanghaiCA;

import com.ellato.util.StringUtil;
import com.nationz.sim.sdk.NationzSim;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A test's card: answers from its script (first matching APDU prefix, else 9000) and keeps what it was sent. */
class ScriptCard implements NationzSim.Card {
	final List<String> sent = new ArrayList<String>();
	/**
	 * A LinkedHashMap keeps insertion order, so when prefixes overlap the one added first wins.
	 * Adding a prefix again replaces its response but keeps its old place.
	 */
	private final Map<String, String> answers = new LinkedHashMap<String, String>();

	/**
	 * Returns this so that scripting chains, as in new ScriptCard().answer("0084000008", ...).
	 */
	ScriptCard answer(String apduPrefix, String response) {
		answers.put(apduPrefix, response);
		return this;
	}

	/** The APDUs sent that start with the prefix, in order. */
	List<String> sent(String apduPrefix) {
		List<String> found = new ArrayList<String>();
		for (String apdu : sent) {
			if (apdu.startsWith(apduPrefix)) {
				found.add(apdu);
			}
		}
		return found;
	}

	@Override
	public byte[] transmit(byte[] apdu) {
		// Prefixes are compared as text against the form byteArrayToHexString gives, so a prefix
		// must use the same letter case to match.
		String hex = StringUtil.byteArrayToHexString(apdu);
		// Recorded before the answer is chosen, so APDUs that get scripted error responses still
		// show up in sent.
		sent.add(hex);
		for (Map.Entry<String, String> e : answers.entrySet()) {
			if (hex.startsWith(e.getKey())) {
				return StringUtil.hexStringToByteArray(e.getValue());
			}
		}
		return StringUtil.hexStringToByteArray("9000");
	}
}
