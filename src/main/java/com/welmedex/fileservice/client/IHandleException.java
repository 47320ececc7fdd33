/*
 * Declares the callback through which ClientFileService reports each failed call's stack trace.
 */
package com.welmedex.fileservice.client;

/**
 * Listener that the caller of ClientFileService hands in. It receives the stack trace of each
 * failed call as text.
 */
public interface IHandleException
{
	void Exeption(String exception);
}
