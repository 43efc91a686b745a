package it.infofactory.core.wifi;

import it.infofactory.core.InvalidMessageException;

/**
 * message response factory
 */
public abstract class MessageResponseFactory {
	/**
	 * get response parser
	 * 
	 * @param pBytes
	 * @return response parser for the message
	 * @throws InvalidMessageException
	 */
	public abstract IResponse getResponseParser(byte[] pBytes) throws InvalidMessageException;
}
