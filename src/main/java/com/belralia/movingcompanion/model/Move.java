package com.belralia.movingcompanion.model;

/**
 * A household move: its name, what it is about, where it goes from and to, who moves it and when.
 * The date is a "yyyy-MM-dd" string, or empty when none is set.
 */
public class Move {

	private String name;
	private String description;
	private String startLocation;
	private String endLocation;
	private String movers;
	private String date;

	public Move(String name, String description, String startLocation, String endLocation,
		String movers, String date) {
		this.name = name;
		this.description = description;
		this.startLocation = startLocation;
		this.endLocation = endLocation;
		this.movers = movers;
		this.date = date;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getStartLocation() {
		return startLocation;
	}

	public String getEndLocation() {
		return endLocation;
	}

	public String getMovers() {
		return movers;
	}

	public String getDate() {
		return date;
	}
}
