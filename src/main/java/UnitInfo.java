/*
 * Holds one unit definition read from a tagged binary stream, together with the sprites and info
 * panel used to show it. The static units array is ordered by sortUnits, then searched by type id
 * or by a criterion. Sprites follow a set order: initSprites creates them, showSprite or attach
 * places them, isFinished is polled to switch from the main sprite to the alternate and shadow
 * sprites, and release drops them.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class UnitInfo
{
	public static UnitInfo[]	units;
	
	public byte 				typeId;
	public byte					kind;			// 0 permanent, 1 hand, 2 reserve, 3..7 equipment
	public byte					spriteIndex;
	public byte 				flags;
	/**
	 * Stays -1 when the stream carries no status attribute, so appliesEffect, isSummon and summonsUnit are
	 * all false for such units.
	 */
	private byte 				status = -1;	// -1 -> not initialized
	public boolean summonsUnit;
	
	public byte					rank;
	private byte				price;
	public byte					power;
	public byte					range;
	public boolean				targeted;
	public byte 				summonMovement;
	public byte					duration;
	public boolean				friendly;
	public boolean				hasSubSprite;
	public byte					summonType;
	public short 				summonHealth;
	
	public Actor				mainSprite;
	public Actor				altSprite;
	public Actor				shadowSprite;
	
	
	/**
	 * Reads four header bytes, then a short count of tagged attributes. Each attribute is a tag
	 * byte and a value: a short for tag 9, a boolean for tags 5, 10 and 11, and a byte for the
	 * other known tags. An unknown tag consumes only its tag byte. A repeated tag keeps its last
	 * value.
	 */
	public UnitInfo(DataInputStream input) throws IOException
	{
		this.typeId = input.readByte();
		this.kind = input.readByte();
		this.spriteIndex = input.readByte();
		this.flags = input.readByte();
		
		int 	numAttrib, i;
		numAttrib = input.readShort();
		
		for (i = 0; i < numAttrib; ++i)
		{
			switch(input.readByte())
			{
				case 9:
					summonHealth = input.readShort();
					break;
				case 1:		// status	
					status = input.readByte();
					break;
				case 8:
					summonType = input.readByte();
					break;	
				case 6:
					summonMovement = input.readByte();
					break;
				case 7:
					duration = input.readByte();
					break;
				case 2:	// price
					price = input.readByte();
					break;
				case 3:	// power	
					power = input.readByte();
					break;
				case 4:		// range
					range = input.readByte();
					break;
				case 5:
					targeted = input.readBoolean();
					break;
				case 10:
					friendly = input.readBoolean();
					break;
				case 11:
					hasSubSprite = input.readBoolean();
					break;
				case 0:	// rank
					rank = input.readByte();		
					break;
			}
		}
		
		// Only status 1 summons a unit; this is fixed at load time and not refreshed later.
		summonsUnit = (status == 1);
	
	}
	
	// bubble sort of the units by type id
	public final static void sortUnits()
	{
		// Each pass shrinks n by one because the largest remaining type id has bubbled to the end;
		// the loop stops after a pass with no swaps.
		int n = units.length, i;
		UnitInfo current;
		
		boolean swapped = false;
		
		do
		{
			swapped = false;
			--n;
			for (i = 0; i< n; ++i)
			{
				current = units[i];
				if (current.typeId > units[i+1].typeId)
				{
					units[i] = units[i+1];
					units[i+1] = current;
					swapped = true;
				}
			}
		}
		while (swapped);
	}
	
	public final static UnitInfo getUnit(byte unitTypeId)
	{
		// Indexes the array directly, so this returns the unit with that type id only after
		// sortUnits has run and when type ids run 0, 1, 2 and so on without gaps.
		return UnitInfo.units[unitTypeId];
	}
	
	
	// searches from a random start index and wraps around to the beginning
	public final static UnitInfo findUnit(int criterion, int value)
	{
		byte 	i = (byte)Engine.randomInt(units.length - 1),		// starting index
				last = i;
		
		for (; i < units.length; ++i)
		{
			if (units[i].matches(criterion, value))
				return units[i];
		}
		
		// Wraps round to scan from 0 up to the start index. If nothing matches, i stops at last,
		// and units[last] is returned although it failed the test.
		for (i = 0; i < last && !units[i].matches(criterion, value); ++i)
		{
		}
		
	 
		return units[i];
	}
	
	// helper function
	private boolean matches(int criterion, int value)
	{
		// Type id 25 never matches. Criteria other than 0 to 5 return false, and value is read
		// only by criteria 0 and 1.
		if (typeId == 25)
			return false;
		
		switch(criterion)
		{
			case 1:
				if (power >= value &&
						status != 1 && 
						targeted)
					return true;
				break;
				
				// cards that apply an effect
			case 4:
				if (appliesEffect())
					return true;
				break;
				
			case 2:
				if (isOncePerTurn() &&
						(flags & 0x20) == 0 &&
						(flags & 0x10) == 0)
					return true;
				break;
				
			case 3:
				if (isSpecial())
					return true;
				break;
				
			case 5:
				if ((flags & 0x10) != 0 && !isSpecial())
					return true;
				break;
				
			case 0:
				if (rank == value)
					return true;
				break;
		}
		
		return false;
	}
	
	
	public final void initSprites()
	{
		Actor.addSpriteRef(this.spriteIndex);
		Actor.flushRefs();
		
		this.mainSprite = new Actor(Actor.sprites[this.spriteIndex]);
		this.mainSprite.playing = true;
		
		// Kind 2 gets no alternate or shadow sprite here; attach supplies its alternate.
		if (this.kind != 2)
		{
			this.altSprite = new Actor(this.mainSprite);
			this.altSprite.playing = true;
			
			if (this.hasSubSprite)
			{
				this.shadowSprite = new Actor(this.altSprite);
				this.shadowSprite.setAnimation(4);	
			}
		}
	}
	
	
	public final void attach(int x1, int y1, int 	x2, int y2, Actor attackSprite, int strength)
	{
		// For kind 2, strength cut to a byte becomes power and the given sprite becomes altSprite,
		// which showSprite then reads.
		switch(this.kind)
		{
			case 2:	// special unit
				this.power = (byte)strength;
				altSprite = attackSprite;
				break;			
		}
		
		this.showSprite(x1, y1, x2, y2);
	}
	
	public final Actor showSprite(int x1, int y1, int x2, int y2)
	{
		placeMain(x1, y1);
		
		altSprite.posX = x2;
		altSprite.posY =  y2;
		altSprite.visible = false;
		altSprite.setAnimation(1);
		
		return this.altSprite;
	}
	
	public final Actor getShadowSprite()
	{
		if (hasSubSprite)
			this.shadowSprite.setAnimation(4);	
		
		return shadowSprite;
	}
	
	public final void placeMain(int x, int y)
	{
		mainSprite.posX = x;
		mainSprite.posY = y;
		mainSprite.visible = true;		
		mainSprite.setAnimation(0);
	}
	
	public final void drawMain(int dx, int dy)
	{
		this.mainSprite.drawFrame(dx, dy);
	}
	
	
	/**
	 * Draws the name, price, power, range, required level, a sprite preview and the wrapped
	 * description, and returns the y after the last line plus two line heights. Mode 1 reads
	 * unit.mana, so unit must be non-null there.
	 */
	public final int drawInfo(int x, int y, int w, int margin, Unit unit, int drawMode, int anchor)
    {
		final int    	lineHeight = TextRenderer.getLineHeight(0);
		
		final int    startY = y;
		
		String descriptionText = GameScreen.getText(0, (typeId << 1) + 1);
		
		if (!this.targeted && !isSpecial() && (this.flags & 0x20) == 0)
		{
			descriptionText += " " + GameScreen.getText(0, 80);
		}
		
		final String description[] = MenuList.wrapText(descriptionText, w - margin * 2, 0);		
		
		// Flag value 32 alone hides price, power and range, so only two fixed lines are
		// reserved instead of five, plus the wrapped description lines and half a line of padding.
		int boxHeight = lineHeight * ((this.flags == 32 ? 2 : 5) + description.length);
			
		// With a 12-pixel line, five fixed lines and three description lines give 96, and this
		// adds 6 for 102.
		boxHeight += lineHeight / 2;
		
	
		if (drawMode == 1)
	    {
			// Keeps the box above the bottom 30 pixels and lifts it 10 more when moved: a 320
			// screen and a 102 box give y 178.
			if (y + boxHeight >= Canvas2.screenHeight - 22 - 8)
			{
				y = Canvas2.screenHeight - boxHeight - 22 - 8 - 10;
			}

			Engine.drawPanel(x, y, w, boxHeight, -1, 0, false);
	    	
	    	TextRenderer.drawString(0, GameScreen.getText(2, 19) + ": " + unit.mana, x + 140, y + 1, Graphics.BOTTOM | Graphics.RIGHT);		
	    }
		else if (drawMode == 2) 
	    {
			// Mode 2 adds 16 pixels of frame, and the text starts 8 pixels below the frame top.
			boxHeight += 16;
			
			// With Graphics.BOTTOM in the anchor the box grows upward from y instead of downward.
			if ((anchor & Graphics.BOTTOM) != 0)
				y -= boxHeight;

			Engine.drawTiledFrame(x, y, w, boxHeight);
			
			y += 8;		
	    }	
			
		x += margin;

		TextRenderer.drawString(1, GameScreen.getText(0, typeId << 1), x, y, Graphics.TOP | Graphics.LEFT);	 // unit name
		
		// Only flags exactly 32 skip these lines, matching the two-line box height; flags with
		// 0x20 plus other bits still show them.
		if (this.flags != 32)
		{
			y = y + lineHeight;
			
			// With price 10 and a matching mask, the discounted cost is 8, so the line shows 10 -
			// 2.
			String buf = GameScreen.getText(2, 0) + ": " + price;
			
			// show the discount given by the unit's extra mask
			if (unit != null && price != getDiscountedCost(unit.extraMask))
				buf += " - " + (price - getDiscountedCost(unit.extraMask));
			
			TextRenderer.drawString(0, buf, x, y, Graphics.TOP | Graphics.LEFT);	 		
	
			y = y + lineHeight;
			
			
			// Power 10 with a matching skill flag boosts to 12 and shows 10 + 2. For a summon,
			// getBoostedValue returns 0, so no boost is shown.
			int power_skill = power;
			buf = GameScreen.getText(2, 1) + ": " + power_skill;
			
			// show the boost given by the unit's skill mask
			if (unit != null && power_skill < getBoostedValue(unit.skillMask))
				buf += " + " + (getBoostedValue(unit.skillMask) - power_skill);
			
			TextRenderer.drawString(0, buf, x, y, Graphics.TOP | Graphics.LEFT);	 		
	
			y = y + lineHeight;
			buf = GameScreen.getText(2, 2) + ": ";
			
			if (range == 0)
				buf += GameScreen.getText(3, 5);
			else 
				buf += range;
			
			TextRenderer.drawString(0, buf, x, y, Graphics.TOP | Graphics.LEFT);	 		
		}
		y += lineHeight;
		TextRenderer.drawString(0, GameScreen.getText(2, 14) + ": " + getRequiredLevel(), x, y, Graphics.TOP | Graphics.LEFT);	 		
    
		y += lineHeight / 2;

		// Each call here advances the preview animations one frame and restarts them once they
		// end.
		if (Engine.subState == 32 || Engine.subState == 6)
		{
			if (flags != 32)
			{
				if (this.altSprite != null)
				{
					altSprite.posX = x + w - (w / 4) ;
					altSprite.posY = y;
					altSprite.drawFrame(0, 0);
					altSprite.update();
					
					// check if finished
					if (altSprite.animIndex == -1)
						altSprite.setAnimation(1);	 
					
					if (shadowSprite != null)
					{
						shadowSprite.posX = x + w - (w / 4) ;
						shadowSprite.posY = y;
						shadowSprite.drawFrame(0, 0);
						shadowSprite.update();
						
						// check if finished
						if (shadowSprite.animIndex == -1)
							shadowSprite.setAnimation(4);	 
					}
				}
			}
			else 
				GMIDlet.drawStoredImageCell(36, x + w - GMIDlet.getImageWidth(36) / 2 - margin, startY + TextRenderer.getLineHeight(1), 2, 1,
					(this.kind == 0 ? 0 : 1) ,0);
		}
		

		for (int i = 0; i < description.length; ++i)
		{
			y += lineHeight;
			TextRenderer.drawString(0, description[i], x, y, Graphics.TOP | Graphics.LEFT);
		}
		
		
		return y + lineHeight * 2;
    }
	
	public final void drawIcon(int x, int y)
	{
		// Flag 0x20 draws an image 36 cell chosen by kind and returns early. Otherwise the lowest
		// set bit from 0x01 to 0x08 picks cells 0 to 3, and 0x10 or 0x40 picks cell 4. No bit
		// leaves cell 1.
		int imageCell = 1;
		
		if ((this.flags & 0x20) != 0)
		{
			imageCell = this.kind == 0 ? 0 : 1;
			GMIDlet.drawStoredImageCell(36, x + 7, y + 9, 2, 1, imageCell, 0);
			return;
		}
		else if ((this.flags & 0x01) != 0)
			imageCell = 0;
		else if ((this.flags & 0x02) != 0)
			imageCell = 1;
		else if ((this.flags & 0x04) != 0)
			imageCell = 2;
		else if ((this.flags & 0x08) != 0)
			imageCell = 3;
		else if ((this.flags & 0x10) != 0 || (this.flags & 0x40) != 0)
			imageCell = 4;
			
		GMIDlet.drawStoredImageCell(35, x + 14, y + 5, 5, 1, imageCell, 0);
	}
	
	
	public final boolean isFinished()
	{
		// check if finished
		this.mainSprite.update();
		// Once the main animation ends, every call hides it, shows and advances the alternate and
		// shadow sprites, and sets the shake or particle timers again for type ids 3, 4 and 12.
		if (mainSprite.animIndex == -1)
		{
			this.mainSprite.visible = false;
			this.altSprite.visible = true;
			
			this.altSprite.update();
			
			if (hasSubSprite)
			{
				this.shadowSprite.visible = true;
				this.shadowSprite.update();
			}
			
			if (this.typeId == 3)
				Engine.shakeTimer = 10;
			else if (this.typeId == 4)
				Engine.shakeTimer = 20;
			else if (this.typeId == 12)
			{
				Engine.initParticles();
				Engine.particleTimer = 20;
			}
		}
		
		// Only the main and alternate animations are checked; the shadow's state is ignored.
		return (this.mainSprite.animIndex == -1 && altSprite.animIndex == -1);
	}
	

	public final byte getBoostedValue(byte skillFlag)
	{
		// Adds a fifth of power when flags share a bit with skillFlag. Integer division means
		// power 10 gains 2 and power 4 gains nothing.
		byte power_result = power;
		
		if ((this.flags & skillFlag) != 0)
			power_result += (power / 5);	// [+20%]
		
		// A summoning card (status 1) reports zero boosted value whatever its power.
		if (this.status == 1)
			return 0;
		
		return power_result;
	}
	
	public final void reset()
	{
		this.power = 0;
		this.altSprite = null;
	}
	
	public final short getDiscountedCost(byte discountMask)
	{
		// Takes a fifth off the price when flags share a bit with discountMask: price 10 gives 8,
		// and price 4 stays 4.
		short price_result = price;
		
		if ((this.flags & discountMask) != 0)
			price_result -= (price / 5);	// [-20%]
		
		return price_result;
	}
	
	public final short getPrice()
	{
		return price;
	}
	
	public final boolean isRanged()
	{
		if (this.kind == 1)
			return true;
		
		return false;
	}
	
	public final boolean isSpecial()
	{
		if (this.kind == 2)
			return true;
		
		return false;
	}
	
	public final boolean isOncePerTurn()
	{
		if (Engine.hashMismatch3())
			return false;
		
		// True for untargeted non-special cards or for summoning ones; a global block overrides both.
		if ((!this.targeted && this.kind != 2) || this.status == 1)
			return true;
		
		return false;
	}
	
	public final boolean appliesEffect()
	{
		if (this.status == 0)
			return true;
		
		return false;
	}
	
	public final boolean isSummon()
	{
		if (this.status == 1)
			return true;
		
		return false;
	}
	
	public final int getRequiredLevel()
	{
		// Without flag 0x20 the level is rank plus one, so rank 0 needs level 1. Flagged type ids
		// 31 and 32 need level 1, 33 and 34 need level 2, and any other needs level 3.
		if ((this.flags & 0x20) == 0)
			return this.rank + 1;
		
		if (typeId == 31 || 
				typeId == 32)
			return 1;
		
		if ((typeId == 33 || 
				   typeId == 34))
				return 2;
		
		return 3;
	}
	
	public final void release()
	{
		// The sprites are dropped here, so initSprites must run again before the unit is shown.
		Actor.releaseSpriteRef(this.spriteIndex);
		this.mainSprite = null;
		this.altSprite = null;
		this.shadowSprite = null;
	}
}
