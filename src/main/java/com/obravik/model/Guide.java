package com.obravik.model;

import java.util.ArrayList;

/**
 * A named group of questions and answers from guide.json.
 */
public class Guide {
	public String name;
	public ArrayList<FAQ> faqs;
}
