package com.belralia.movingcompanion.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.belralia.movingcompanion.control.Utils;

/**
 * Class to handle the data fields of a moving box.
 * Package Types allow for different labeling applications:
 * <ul><li>STANDARDS: Regular boxes of various sizes to keep your household items protected and organize your belongings.</li>
 * <li>WARDROBE: Everyday clothes, frequently worn apparel, and work outfits can be placed on a hanger and in a Dish Pack Box.</li>
 * <li>PRODUCT: Custom designed boxes specifically to pack large and delicate appliances.</li>
 * <li>IRREGULAR: Box lamps, chandeliers and other odd-sized and shaped belongings with specialty moving boxes.</li>
 * <li>SUITCASE: Keep luggage fully protected from any mishandling throughout the moving process by choosing to pack your suitcases.</li>
 * <li> NOT_PACKAGED: Large furniture pieces that are not packaged such as dressers, bedframes, and tables, can utilize completely new moving supplies with unique uses.</li>
 * </ul>
 */
public class Box implements Parcelable {

	/**
	 * PACKED is false and UNPACKED is true, so either constant can be compared directly with the
	 * unpacked field and isUnpacked().
	 */
	public static final boolean PACKED = false;
	/**
	 * true if box is unpacked
	 */
	public static final boolean UNPACKED = true;

	/**
	 * Used to set box type to regularBoxes of various sizes to 
	 * keep your household items protected and organize your belongings.
	 */
	public static final int TYPE_STANDARD = 0;
	/**
	 * Everyday clothes, frequently worn apparel, and work outfits 
	 * can be placed on a hanger and in a Dish Pack Box.
	 */
	public static final int TYPE_WARDROBE = 1;
	/**
	 * Custom designed boxes
	 * specifically to pack large and delicate appliances.
	 */
	public static final int TYPE_PRODUCT = 2;
	/**
	 * Box lamps, chandeliers and other odd-sized 
	 * and shaped belongings with specialty moving boxes.
	 */
	public static final int TYPE_IRREGULAR = 3;
	/**
	 * Keep luggage fully protected from any mishandling 
	 * throughout the moving process by choosing to pack your suitcases.
	 */
	public static final int TYPE_SUITCASE = 4;
	/**
	 * Large furniture pieces that are not packaged such as dressers, 
	 * bedframes, and tables, can utilize completely new moving supplies 
	 * with unique uses.
	 */
	public static final int TYPE_NOT_PACKAGED = 5;
	
	/**
	 * Used to Set Box type as custom Type
	 */	
	public static final int TYPE_CUSTOM = 6;
	
	
	/**
	 * Small box
	 */
	public static final int SIZE_SMALL = 0;
	/**
	 * Medium box
	 */
	public static final int SIZE_MEDIUM = 1;
	/**
	 * Large box
	 */
	public static final int SIZE_LARGE = 2;

	// this is the local value for new-line in this system
	public static final String LINE_SEPARATOR = System.getProperty("line.separator");
	/**
	 * NAME of box: Eg: A bedside lamp box.
	 */
	private String name;
	/**
	 * <ul><li>STANDARD: Regular boxes of various sizes to keep your household items protected and organize your belongings.</li>
	 * <li>WARDROBE: Everyday clothes, frequently worn apparel, and work outfits can be placed on a hanger and in a Dish Pack Box.</li>
	 * <li>PRODUCT: Custom designed boxes specifically to pack large and delicate appliances.</li>
	 * <li>IRREGULAR: Box lamps, chandeliers and other odd-sized and shaped belongings with specialty moving boxes.</li>
	 * <li>SUITCASE: Keep luggage fully protected from any mishandling throughout the moving process by choosing to pack your suitcases.</li>
	 * <li>NOT_PACKAGED: Large furniture pieces that are not packaged such as dressers, bedframes, and tables, can utilize completely new moving supplies with unique uses.</li></ul>
	 */
	private int packageType;
	/**
	 * It can assume any of 3 values
	 * <ul><li>SMALL</li>
	 * <li>MEDIUM</li>
	 * <li>LARGE</li></ul>
	 * Any other value will cause {@link #setSize(int)} to throw IllegalArgumentException
	 */
	private int size;
	/**
	 * Where the box is, e.g.:
	 * <ul><li>In-Transit</li>
	 * <li>In Living Room</li>
	 * <li>In Kitchen</li>
	 * <li>In Guest Bedroom</li>
	 * <li>In Master Bedroom</li>
	 * <li>In Kitchen Pantry</li>
	 * <li>In Window 1</li>
	 * <li>In Window 2</li>
	 * <li>In Table</li>
	 * <li>etc...</li></ul>
	 */
	private String location;
	
	/**
	 * This value is used with TYPE_CUSTOM. It is set through the constructors and setBoxType, and
	 * stored without validation.
	 */
	private String boxCustomType; 
	
	/**
	 * Ideal: what's inside the box
	 */
	private Bitmap photo;
	/**
	 * Alternative: what's inside the box
	 */
	private String contents;
	/**
	 * Flag on which clients set to true when box is unpacked.
	 */
	private boolean unpacked;	
	/**
	 * Bar-Code No. generated for Box
	 */
	private int box_no;
	/**
	 * Volume of the Box
	 */
	private float box_volume;
	/**
	 * Monetary Value of the contents of the Box
	 */
	private float box_value;
	/**
	 * Constructs Box object, decoding the photo from its bytes
	 * @param name of box
	 * @param packageType defined in Box as Box.TYPE_STANDARD, Box.TYPE_WARDROBE, Box.TYPE_PRODUCT, Box.TYPE_IRREGULAR, Box.TYPE_SUITCASE or Box.TYPE_NOT_PACKAGED
	 * @param size of box is defined in Box as Box.SIZE_SMALL, Box.SIZE_MEDIUM or Box.SIZE_LARGE
	 * @param location a String reference where box is
	 * @param photo encoded image of what's inside the box
	 * @param contents Alternative: what's inside the box
	 * @param unpacked Flag on which clients set to true when box is unpacked.
	 * @param box_no bar_code no  of the box
	 * @param boxCustomType custom type of the box
	 * @param box_volume volume of the box
	 * @param box_value monetary value of the contents of the box
	 */
public Box(String name, int packageType, int size, String location,
		byte[] photo, String contents, boolean unpacked, int box_no, String boxCustomType, float box_volume, float box_value) {
	
	// Delegates to the Bitmap constructor, so the same size check and IllegalArgumentException
	// apply to this form.
	this(name, packageType, size, location, Utils.getBitMap(photo), contents, unpacked, box_no, boxCustomType, box_volume, box_value);
}

	/**
	 * Constructs Box object
	 * @param name of box
	 * @param packageType defined in Box as Box.TYPE_STANDARD, Box.TYPE_WARDROBE, Box.TYPE_PRODUCT, Box.TYPE_IRREGULAR, Box.TYPE_SUITCASE or Box.TYPE_NOT_PACKAGED
	 * @param size of box is defined in Box as Box.SIZE_SMALL, Box.SIZE_MEDIUM or Box.SIZE_LARGE
	 * @param location a String reference where box is
	 * @param photo Ideal: what's inside the box
	 * @param contents Alternative: what's inside the box
	 * @param unpacked Flag on which clients set to true when box is unpacked.
	 * @param box_no Bar code no. of the box
	 * @param boxCustomType custom type of the box
	 * @param box_volume volume of the box
	 * @param box_value monetary value of the contents of the box
	 * @throws IllegalArgumentException if size is not Box.SIZE_SMALL, Box.SIZE_MEDIUM, or Box.SIZE_LARGE
	 */
public Box(String name, int packageType, int size, String location,
		Bitmap photo, String contents, boolean unpacked, int box_no, String boxCustomType, float box_volume, float box_value) {
	
		this.name = name;
		// Only size is range-checked in this constructor. packageType is stored as given, so
		// TYPE_CUSTOM (6) or any other int is kept here even though setPackageType would reject
		// it.
		this.packageType = packageType;
		this.boxCustomType = boxCustomType;
		// If a size constant is added, this check and the one in setSize both need widening.
		if (size < SIZE_SMALL || size > SIZE_LARGE)
			throw new IllegalArgumentException("size must be Box.SIZE_SMALL, Box.SIZE_MEDIUM, or Box.SIZE_LARGE");
		this.size = size;
		this.location = location;
		this.photo = photo;
		this.contents = contents;
		this.unpacked = unpacked;
		this.box_no=box_no;
		this.box_volume = box_volume;
		this.box_value = box_value;
}
	/**
	 * Used by the PARCELABLE interface to reconstitute a Box from a Parcel object.
	 * Is called by {@link #CREATOR}
	 * @param in 	the delivered Parcel object to reconstitute a Box object from
	 */
	public Box(Parcel in) {
		// The length 11 must equal the length of the array written in writeToParcel, because
		// Parcel.readStringArray throws if the lengths differ. Each index below must keep the same
		// meaning as the matching slot written there.
		String[] data = new String[11];
		
		// read
		in.readStringArray(data);
		
		// and assign; the photo (data[4]) is not parceled
		this.name = data[0];
		// Integer.parseInt throws NumberFormatException if this slot holds anything but the
		// decimal text written by String.valueOf, so the read and write order must stay aligned.
		this.packageType = Integer.parseInt(data[1]);
		this.size = Integer.parseInt(data[2]);
		this.location = data[3];
		this.contents = data[5];
		// Boolean.parseBoolean returns true only for "true" in any letter case, so a missing or
		// garbled slot reads back as packed.
		this.unpacked = Boolean.parseBoolean(data[6]);
		this.boxCustomType = data[7];
		// String.valueOf(float) gives text that Float.parseFloat turns back into the same float,
		// e.g. 1.5f writes as "1.5" and reads back as 1.5f.
		this.box_volume = Float.parseFloat(data[8]);
		this.box_value = Float.parseFloat(data[9]);
		this.box_no = Integer.parseInt(data[10]);
	}
	
	@Override
	public int describeContents() {
		// 0 means the parcel holds no file descriptors. Every field is written as a String.
		return 0;
	}

	/**
	 * The companion {@link Parcelable.Creator} for this {@link Box} class
	 */
	public static final Parcelable.Creator<Box> CREATOR
	        = new Parcelable.Creator<Box>() {
	     @Override
		public Box[] newArray(int size) {
	         return new Box[size];
	     }
	     
	     @Override
		public Box createFromParcel(Parcel in) {
	         return new Box(in);
	     }
	 };

	 /**
	  * "flatten" this object to a parcel
	  * 
	  * @param dest 		the Parcel to write the Box to
	  * @param flags 		additional flags about how the object should be written
	  */
	 @Override
	public void writeToParcel(Parcel dest, int flags) {
		 // The slot order here defines the parcel format read by Box(Parcel). Slot 4 is always
		 // null, so a Box read back from a parcel has a null photo.
		 dest.writeStringArray(new String[] {name,
				 String.valueOf(packageType),
				 String.valueOf(size),
				 location,
				 null, // don't parcel the photo
				 contents,
				 String.valueOf(unpacked),
				 boxCustomType,
				 String.valueOf(box_volume),
				 String.valueOf(box_value),
				 String.valueOf(box_no)});
	}
	
	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the packageType
	 */
	public int getPackageType() {
		return packageType;
	}

	/**
	 * @return the size
	 */
	public int getSize() {
		return size;
	}

	/**
	 * @return the location
	 */
	public String getLocation() {
		return location;
	}

	/**
	 * @return the photo
	 */
	public Bitmap getPhoto() {
		return photo;
	}

	/**
	 * @return the contents
	 */
	public String getContents() {
		return contents;
	}

	/**
	 * @return the volume of the box
	 */
	public float getBox_volume() {
		return box_volume;
	}

	/**
	 * @return the monetary value of the contents of the box
	 */
	public float getBox_value() {
		return box_value;
	}

	/**
	 * @return the unpacked
	 */
	public boolean isUnpacked() {
		return unpacked;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @param packageType the packageType to set
	 * @throws IllegalArgumentException if packageType is not Box.TYPE_STANDARD, Box.TYPE_WARDROBE, Box.TYPE_PRODUCT, Box.TYPE_IRREGULAR, Box.TYPE_SUITCASE or Box.TYPE_NOT_PACKAGED
	 */
	public void setPackageType(int packageType) throws IllegalArgumentException {
		// Accepts only 0 to 5. TYPE_CUSTOM (6) falls to the default branch and throws, so a custom
		// type can only be set through a constructor.
		switch(packageType)
		{
		case Box.TYPE_STANDARD:
		case Box.TYPE_WARDROBE:
		case Box.TYPE_PRODUCT:
		case Box.TYPE_IRREGULAR:
		case Box.TYPE_SUITCASE:
		case Box.TYPE_NOT_PACKAGED:
			this.packageType = packageType;
			break;
		default:
			throw new IllegalArgumentException("packageType must be Box.TYPE_STANDARD, Box.TYPE_WARDROBE, Box.TYPE_PRODUCT, Box.TYPE_IRREGULAR, Box.TYPE_SUITCASE, or Box.TYPE_NOT_PACKAGED");
		}
	}

	/**
	 * @param size the size to set
	 * @throws IllegalArgumentException if size is not Box.SIZE_SMALL, Box.SIZE_MEDIUM, or Box.SIZE_LARGE
	 */
	public void setSize(int size) throws IllegalArgumentException {
		if (size < SIZE_SMALL || size > SIZE_LARGE)
			throw new IllegalArgumentException("size must be Box.SIZE_SMALL, Box.SIZE_MEDIUM, or Box.SIZE_LARGE");
		this.size = size;
	}

	/**
	 * @param location the location to set
	 */
	public void setLocation(String location) {
		this.location = location;
	}

	/**
	 * @param photo the photo to set
	 */
	public void setPhoto(Bitmap photo) {
		this.photo = photo;
	}

	/**
	 * @param contents the contents to set
	 */
	public void setContents(String contents) {
		this.contents = contents;
	}

	/**
	 * @param unpacked the unpacked to set
	 */
	public void setUnpacked(boolean unpacked) {
		this.unpacked = unpacked;
	}

	/**
	 * @param box_volume the volume of the box to set
	 */
	public void setBox_volume(float box_volume) {
		this.box_volume = box_volume;
	}

	/**
	 * @param box_value the monetary value of the contents of the box to set
	 */
	public void setBox_value(float box_value) {
		this.box_value = box_value;
	}

	/**
	 * Creates pretty String representation of Box 
	 * @return Name, Package Type, Size, Location and contents of Box are returned as part of the string. Photo object is not returned as part of the string
	 */
	@Override
	public String toString() 
	{
		// Any value that no case matches keeps "Invalid". This includes TYPE_CUSTOM, which has no
		// case below.
		String packType = "Invalid", packSize = "Invalid";
		
		switch(packageType)
		{
		case Box.TYPE_STANDARD:
			packType = "Box.TYPE_STANDARD";
			break;
		case Box.TYPE_WARDROBE:
			packType = "Box.TYPE_WARDROBE";
			break;
		case Box.TYPE_PRODUCT:
			packType = "Box.TYPE_PRODUCT";
			break;
		case Box.TYPE_IRREGULAR:
			packType = "Box.TYPE_IRREGULAR";
			break;
		case Box.TYPE_SUITCASE:
			packType = "Box.TYPE_SUITCASE";
			break;
		case Box.TYPE_NOT_PACKAGED:
			packType = "Box.TYPE_NOT_PACKAGED";
			break;
		}

		switch(size)
		{
		case Box.SIZE_SMALL:
			packSize = "Box.SIZE_SMALL";
			break;
		case Box.SIZE_MEDIUM:
			packSize = "Box.SIZE_MEDIUM";
			break;
		case Box.SIZE_LARGE:
			packSize = "Box.SIZE_LARGE";
			break;
		}
		
		// The contents go on a line of their own after the "Contents:" label, because they may
		// span several lines. A null name, location or contents prints as "null".
		return  "Name: " + name + LINE_SEPARATOR + "Package type: " + packType + LINE_SEPARATOR + "Size: " + packSize + 
				LINE_SEPARATOR + "Location: " + location + LINE_SEPARATOR + "Contents: " + LINE_SEPARATOR + contents;
	}

	/** 
	 * @return the bar code no. of the box
	 */
	public int getBox_no() {
		return box_no;
	}

	/**
	 * @param box_no Bar code No. generated for the box
	 */
	public void setBox_no(int box_no) {
		this.box_no = box_no;
	}

	
	/** 
	 * @return the boxCustomType
	 */
	public String getBoxCustomType() {
		return boxCustomType;
	}
	
	/**
	 * @param boxCustomType the boxCustomType to set
	 */
	public void setBoxType(String boxCustomType) {
		this.boxCustomType = boxCustomType;
	}

}
