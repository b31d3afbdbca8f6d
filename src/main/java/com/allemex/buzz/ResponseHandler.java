package com.allemex.buzz;

/* Receives the campaign server's answer that ResponseSync fetched. */
public interface ResponseHandler {
	void responseHandle(String data);
}
