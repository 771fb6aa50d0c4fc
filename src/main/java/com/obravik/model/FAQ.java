package com.obravik.model;

public class FAQ {
	public String question;
	public String answer;
}
