package com.calmetra.wmc.sketch.entities;

/**
 * Class that assigns an alias and the corresponding resource to the picture's effect.
 * 
 */
public class PhotoEffect 
{
	/**
	 * No setters exist, so both values are fixed at construction and neither is validated.
	 */
	private String mEffectName;			// alias of the effect
	private int mEffectReference; 		// reference of the effect
	
	/**
	 * Constructor
	 * @param fileName name of the effect
	 * @param effectReference int that points to the effect to be used
	 */
	public PhotoEffect(String fileName, int effectReference)
	{
		mEffectName = fileName;
		mEffectReference = effectReference;
	}

	/**
	 * Gets the effect name
	 * @return name of the effect
	 */
	public String getEffectName() 
	{
		return mEffectName;
	}
	
	/**
	 * Gets the effect reference
	 * @return reference of the efect
	 */
	public int getEffectReference() {
		return mEffectReference;
	}
}
