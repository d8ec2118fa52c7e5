/*
 * Holds a game unit built from three part choices, plus the shared tables that describe those
 * parts. readTables must run first: it fills the preset table (names, stats, body sprites, masses)
 * and three part tables from one stream, and every constructor, stat sum and drawing call indexes
 * into them. A unit's valueA, valueB and valueC pick rows of the part tables, and sumStat adds one
 * column across those three rows. Health, damage and the stat bars all come from those sums.
 * matchPreset maps the current triple back to a preset name and type, and save writes the bytes
 * that the stream constructor reads back.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Unit {
	public static String[] names, names0, names1, names2, names3;
	public static byte[][] stats, stats0, stats1, stats2;
	public static byte[] bodySprites, masses, cardValues;
	public String name;
	public byte typeIndex;
	
	/**
	 * Row index into names0 and stats0; valueB does the same for names1/stats1 and valueC for
	 * names2/stats2.
	 */
	private byte valueA;
	private byte valueB;
	private byte valueC;
	
	/**
	 * Set by setDamage, then lowered by reduceDamage and applyAttack, which both clamp it at 0.
	 */
	public int damage;
	
	/**
	 * Copies the first three bytes of the preset row, so a later matchPreset finds this row unless
	 * an earlier row holds the same triple.
	 */
	public Unit(byte typeIndex) {
		this.name = Unit.names[typeIndex];
		this.typeIndex = typeIndex;
		this.valueA = Unit.stats[typeIndex][0];
		this.valueB = Unit.stats[typeIndex][1];
		this.valueC = Unit.stats[typeIndex][2];
	}
	
	/**
	 * Reads the bytes in the order save writes them; matchPreset then replaces the name and
	 * typeIndex read here.
	 */
	public Unit(DataInputStream dis) throws IOException {
		this.typeIndex = dis.readByte();
		this.name = Unit.names[this.typeIndex];
		this.valueA = dis.readByte();
		this.valueB = dis.readByte();
		this.valueC = dis.readByte();
		this.matchPreset();
	}
	
	public static final void readTables(DataInputStream dis) throws IOException {
		// Reads four tables in a fixed order: presets, then the parts for valueA, valueB and
		// valueC.
		for(int index0=0; index0<4; index0++) {
			short length = dis.readShort();
			
			String[] names = new String[length];
			byte[][] stats = new byte[length][];
			
			if(index0 == 0) {
				Unit.bodySprites = new byte[length];
				Unit.masses = new byte[length];
			}
			
			for(int index1=0; index1<length; index1++) {
				names[index1] = dis.readUTF();
				
				// Each row is prefixed by its length, but sumStat and matchPreset read indices 0
				// to 2, so every row needs at least three bytes.
				stats[index1] = new byte[dis.readShort()];
				
				dis.readFully(stats[index1]);
				
				// Only preset rows carry a body-sprite byte and a mass byte after their stats.
				if(index0 == 0) {
					Unit.bodySprites[index1] = dis.readByte();
					Unit.masses[index1] = dis.readByte();
				}
			}
			
			switch(index0) {
				case 0: Unit.names = names; Unit.stats = stats; break;
				case 1: Unit.names0 = names; Unit.stats0 = stats; break;
				case 2: Unit.names1 = names; Unit.stats1 = stats; break;
				case 3: Unit.names2 = names; Unit.stats2 = stats; break;
			}
		}
		
		// The card values follow the four tables in the same stream.
		Unit.cardValues = new byte[dis.readShort()];
		
		for(int index=0; index<Unit.cardValues.length; index++) {
			Unit.cardValues[index] = dis.readByte();
		}
	}
	
	/**
	 * The sum is cast to byte, so it is only exact while the three entries add up to no more than
	 * 127.
	 */
	private final byte sumStat(byte index) {
		return (byte)(Unit.stats2[this.valueC][index] + Unit.stats1[this.valueB][index] + Unit.stats0[this.valueA][index]);
	}
	
	public final int getMaxHealth() {
		// For example, sums 3, 2 and 1 give (3+2+1)*40+200 = 440.
		return (this.sumStat((byte)0)+this.sumStat((byte)1)+this.sumStat((byte)2))*40+200;
	}
	
	public static final String getName(byte listIndex, byte index) {
		switch(listIndex) {
			case 0: return Unit.names0[index];
			case 1: return Unit.names1[index];
			case 2: return Unit.names2[index];
		}
		
		return "";
	}
	
	public static final int getPower(byte listIndex, byte index) {
		byte[] table = null;
		
		switch(listIndex) {
			case 0: table = Unit.stats0[index]; break;
			case 1: table = Unit.stats1[index]; break;
			case 2: table = Unit.stats2[index]; break;
		}
		
		// For example, a row starting 2, 1, 3 gives (2+1+3)*20 = 120.
		return (table[0]+table[1]+table[2])*20;
	}
	
	/**
	 * Puts value in the chosen slot and returns the old one; any other listIndex changes nothing
	 * and returns 0.
	 */
	public final byte exchangeStat(byte value, byte listIndex) {
		byte backup = 0;
		
		switch(listIndex) {
			case 0: backup = this.valueA; this.valueA = value; break;
			case 1: backup = this.valueB; this.valueB = value; break;
			case 2: backup = this.valueC; this.valueC = value; break;
		}
		
		return backup;
	}
	
	public final int drawDetails(byte mode, boolean lock0, boolean lock1, boolean lock2, boolean lock3) {		
		final int x = Game.viewWidth >> 1;
		final int w = GMIDlet.imageWidth(3);
		final int h = GMIDlet.imageHeight(3);
		int y = 0, span = GMIDlet.getLineHeight(0), side = GMIDlet.getLineHeight(3)+2;
		
		y += 5;
		
		// Runs first so the name and type icon drawn below match the current part values.
		this.matchPreset();
		
		GMIDlet.drawFrame(3, (Game.viewWidth-w)>>1, y, 1, 2, 0, 0);
		y += h;
		
		// mode picks which row gets the separator: 0 marks the name, and 1 to 3 mark the three
		// parts, each with its own lock flag.
		if(mode == 0) {
			this.drawSeparator(y, lock0, true);
		}
		
		GMIDlet.drawText(0, this.name, x, y, Graphics.TOP | Graphics.HCENTER);
		y += span;
		
		GMIDlet.drawFrame(10, (Game.viewWidth-Game.iconWidth)>>1, y, 6, 1, this.typeIndex, 0);
		y += Game.iconHeight + (h>>1);
		
		GMIDlet.drawText(0, GameCanvas.menuStrings[3], x, y, Graphics.TOP | Graphics.HCENTER);
		y += span;
		
		if(mode == 1) {
			this.drawSeparator(y, lock1, false);
		}
		
		GMIDlet.drawText(3, Unit.names0[this.valueA], x, y, Graphics.TOP | Graphics.HCENTER);
		y += side;
		
		GMIDlet.drawText(0, GameCanvas.menuStrings[4], x, y, Graphics.TOP | Graphics.HCENTER);
		y += span;
		
		if(mode == 2) {
			this.drawSeparator(y, lock2, false);
		}
		
		GMIDlet.drawText(3, Unit.names1[this.valueB], x, y, Graphics.TOP | Graphics.HCENTER);
		y += side;
		
		GMIDlet.drawText(0, GameCanvas.menuStrings[5], x, y, Graphics.TOP | Graphics.HCENTER);
		y += span;
		
		if(mode == 3) {
			this.drawSeparator(y, lock3, false);
		}
		
		GMIDlet.drawText(3, Unit.names2[this.valueC], x, y, Graphics.TOP | Graphics.HCENTER);
		y += span;
		
		GMIDlet.drawFrame(3, (Game.viewWidth-w)>>1, y, 1, 2, 0, 1);
		y += h;
		
		GMIDlet.drawText(3, GameCanvas.menuStrings[0], 0, y, 0);
		
		this.drawBar(y, this.sumStat((byte)0));
		y += side;
		
		GMIDlet.drawText(3, GameCanvas.menuStrings[1], 0, y, 0);
		
		this.drawBar(y, this.sumStat((byte)1));
		y += side;
		
		GMIDlet.drawText(3, GameCanvas.menuStrings[2], 0, y, 0);
		
		this.drawBar(y, this.sumStat((byte)2));
		y += side;
		
		GMIDlet.drawText(3, GameCanvas.menuStrings[6] + ' ' + this.getMaxHealth(), 0, y, 0);
		
		// Returns the y of the last line so the caller can place content after it.
		return y;
	}

	private final void drawSeparator(int y, boolean show, boolean full) {
		final int x0 = GMIDlet.imageWidth(3)>>1;
		final int y0 = GMIDlet.imageHeight(3)>>1;
		final int x1 = x0;
		final int y1 = y+(GMIDlet.getLineHeight(3)>>1);
		
		GMIDlet.graphics.setColor(0x000000);
		
		// Draws six lines, from y1-6 to y1+4, around the middle of a text line.
		for(int lineY=y1-6; lineY<y1+6; lineY+=2) { // horizontal lines on every other row.
			GMIDlet.graphics.drawLine(x0, lineY, Game.viewWidth-x1, lineY);
		}
		
		// When show is set, the right arrow frame is drawn, and with full the left frame is drawn
		// at x 0 as well.
		if(show) {
			if(full) {
				GMIDlet.drawFrame(3, x0-x1, y1-y0, 2, 1, 0, 0);
			}
			
			GMIDlet.drawFrame(3, Game.viewWidth-x1, y1-y0, 2, 1, 1, 0);
		}
	}
	

	private final void drawBar(int y, byte points) {
		// Starts every bar after the widest of the three labels, so all bars line up.
		final int x = Math.max(Math.max(GMIDlet.measureText(3, GameCanvas.menuStrings[0]), GMIDlet.measureText(3, GameCanvas.menuStrings[1])), GMIDlet.measureText(3, GameCanvas.menuStrings[2]))+4;
		
		GMIDlet.graphics.setColor(0xff8136);
		
		// Each point fills a 6-pixel cell, capped at the 10 outlined cells drawn next.
		GMIDlet.graphics.fillRect(x, y, 6*Math.min((int)points, 10), 6);
		
		GMIDlet.graphics.setColor(0x000000);
		for(int index = 0; index < 10; index++) {
			GMIDlet.graphics.drawRect(x+(index*6), y, 6, 6);
		}
	}

	public final void setDamage(int base, int rate, int bonus) {
		// The roll is 90 to 119 percent, and integer division truncates at each step. For example,
		// base 100 and rate 50 give 50; halved sums 2, 1 and 1 add 4*5 = 20; bonus 100 keeps 70; a
		// roll of 100 leaves 70.
		this.damage = ((base*rate)/100+((this.sumStat((byte)0)>>1)+(this.sumStat((byte)1)>>1)+(this.sumStat((byte)2)>>1))*5)*bonus/100*(90+Math.abs(Sprite.random.nextInt() % 30))/100;
	}
	
	public final void reduceDamage() {
		// For example, a third-column sum of 4 subtracts 6-2 = 4.
		this.damage -= 6-(this.sumStat((byte)2)>>1);
		
		if(this.damage < 0) {
			this.damage = 0;
		}
	}
	
	public final void applyAttack(Unit enemy, int attackerRank, int defenderRank, int attackFactor, int defenceShift) {
		// For example, enemy stat 4 with attackerRank 2 and attackFactor 3, own stat 2 with
		// defenderRank 4 and defenceShift 1, and a roll of 100 percent: 4*2*3 - (8>>1) = 20 is
		// subtracted.
		this.damage -= ((enemy.sumStat((byte)0)*attackerRank*attackFactor-((this.sumStat((byte)1)*defenderRank)>>defenceShift))*(90+Math.abs(Sprite.random.nextInt() % 30)))/100;
		
		// The result is clamped at 0 because the roll can push the subtraction past the remaining
		// damage.
		if(this.damage < 0) {
			this.damage = 0;
		}
	}
	
	public final byte getBodySprite() {
		return Unit.bodySprites[this.typeIndex];
	}
	
	public final byte getMass() {
		return Unit.masses[this.typeIndex];
	}
	
	/**
	 * When the three values equal the first three bytes of a row in stats, the unit is that row's
	 * preset: its name and typeIndex. Otherwise name and typeIndex come from valueA, and the name
	 * gets " CV" added.
	 */
	private final void matchPreset() {
		// The first matching row wins, so duplicate triples resolve to the lowest index.
		for(int index=0; index<Unit.stats.length; index++) {
			byte[] array = Unit.stats[index];
			
			if(this.valueA == array[0] && this.valueB == array[1] && this.valueC == array[2]) {
				this.name = Unit.names[index];
				this.typeIndex = (byte)index;
				return;
			}
		}
		
		// valueA also indexes the preset names here, so it must be below names.length.
		this.name = Unit.names[this.valueA] + " CV";
		this.typeIndex = this.valueA;
	}
	
	// user-data:
	
	public final void save(DataOutputStream dos) throws IOException {
		// Same order the stream constructor reads: typeIndex, then valueA, valueB and valueC.
		dos.writeByte(this.typeIndex);
		
		dos.writeByte(this.valueA);
		dos.writeByte(this.valueB);
		dos.writeByte(this.valueC);
	}
}
