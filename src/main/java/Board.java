/*
 * Keeps one side's units and its cards, and moves cards between a draw deck and four zones: hand,
 * reserve, equipped and permanent. The stream constructor reads the team, the deck and optional
 * allow and deny lists. rebuildDeck, equipFromDeck and refreshEquipment then sort deck cards into
 * zones, and takeCard, returnToDeck and unequip move them back. Several methods share one combined
 * index that runs through hand, reserve, permanent, equipped and then deck: cardAt, zoneOf,
 * indexInZone and takeCard. saveCards/loadCards and saveState/loadState write and read the same
 * field order. The static targets, counterCards, counterUnit and castingUnit are shared by every
 * board.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Holds one side's units and cards: a draw deck plus the hand, reserve, equipped and permanent
 * zones. For team 0 it also holds a 3x3 slot grid and a queue of slot markers.
 */
public final class Board {
   /**
    * Set from the stream or by setSide. Only a team 0 board gets the slot grid and queue in init.
    */
   public byte team;
   /**
    * Set by selectAvailableUnit, selectUnitAt and findBestUnit. markSlot uses this unit's type as
    * the grid row.
    */
   public Unit selectedUnit;
   /**
    * Holds Unit objects. unitCount is kept beside it by addUnit and removeUnit, and most loops run
    * to unitCount rather than to the vector size.
    */
   public Vector units;
   /**
    * Holds UnitInfo cards. deckCount mirrors its size and is updated by addCard and removeCardAt.
    */
   public Vector deck;
   /**
    * Cleared by consumeRoll, which only rolls while this is set.
    */
   public boolean rollPending;
   public boolean doubleDamage;
   public boolean locked;
   /**
    * Lowered by one in each resetTurn until it reaches 0.
    */
   public short cooldown;
   /**
    * This flag and the four after it are rebuilt by refreshEquipment from the kinds of the
    * equipped cards (kinds 3 to 7).
    */
   public boolean hasArmor;
   public boolean hasDamageBoost;
   public boolean hasExpand;
   public boolean hasExtraAction;
   /**
    * Set again in each resetTurn while hasExtraAction holds.
    */
   public boolean extraActionLeft;
   public boolean hasMoveBonus;
   public boolean card25Played;
   /**
    * Nine slots with handCount live entries at the front. Removals move the last live entry into
    * the gap, so order is not kept.
    */
   public UnitInfo[] hand;
   /**
    * Four slots. reserveCount and handCount together must stay under handLimit when cards are
    * sorted in.
    */
   public UnitInfo[] reserve;
   /**
    * Three slots. The equip paths stop at equippedCount 3, but placeCard zone 2 does not check.
    */
   public UnitInfo[] equipped;
   /**
    * Receives every kind 0 deck card in refreshEquipment. permanentBonus sums their prices.
    */
   public Vector permanent;
   /**
    * Cap on handCount + reserveCount. refreshEquipment sets it to 9 when a kind 5 card is equipped
    * and to 8 otherwise.
    */
   public int handLimit = 8;
   public short handCount;
   public short reserveCount;
   public short equippedCount;
   public short unitCount;
   /**
    * Counts removeUnit calls with killed set, for units that are not inert.
    */
   public short killCount;
   /**
    * Cleared in resetTurn. Once set, drawHand greys out cards whose isOncePerTurn() holds.
    */
   public boolean limitedCardPlayed;
   /**
    * addUnit ORs in 1 << type for each unit that is not inert. For example, types 0 and 2 give 5.
    */
   public int unitMask;
   public short deckCount;
   /**
    * Type ids of the deck as it was read in the constructor. For team 0 this ends up as an empty
    * array.
    */
   public byte[] cardIds;
   /**
    * Null lets every type through. A present but empty list lets no type pass the strict pass of
    * rebuildDeck.
    */
   public byte[] allowList;
   /**
    * Types listed here are never placed by tryPlace, and returnDeniedCards sends them back to the
    * deck.
    */
   public byte[] denyList;
   /**
    * Holds slot markers (slot index + 1) that sit in no grid cell, with room for ten.
    */
   private byte[] queue;
   public short queueSize;
   /**
    * Three rows by three columns. The row is a unit type from 0 to 2 and the column is a slot. A
    * nonzero cell holds that slot's marker.
    */
   private byte[][] grid;
   /**
    * Actors matched by grid cell in matchesTarget. dispose clears it for every board.
    */
   public static Vector targets = new Vector();
   /**
    * Last non-null-path result of findCounterCards. It is left as is when the card is a summon.
    */
   public static UnitInfo[] counterCards;
   public static Unit counterUnit;
   public static Unit castingUnit;
   /**
    * 1 for team 0 and 2 for any other team. The no-argument constructor leaves it at 0.
    */
   public int playerNumber;


   /**
    * Stream layout: team byte, card list, then a count of tagged sections. Team 0 loads sprites
    * only for the first deck card, and only when the deck is kept; any other team loads them for
    * every deck card.
    */
   public Board(DataInputStream in) throws IOException {
      this.team = in.readByte();
      this.playerNumber = this.team == 0?1:2;
      this.init();
      // Team 0 reads the deck without sprites and loads them below only if the deck is kept.
      this.readCards(in, this.team != 0);
      // Sized from the deck just read. For example, a stream listing 5 cards gives 5 type ids.
      this.cardIds = new byte[this.deckCount];

      for(int i = 0; i < this.deckCount; ++i) {
         this.cardIds[i] = this.getDeckCard(i).typeId;
      }

      // For team 0 the deck is emptied when Canvas2.currentLevelIndex is above 0. Otherwise cardIds
      // becomes empty while the deck keeps its cards, and only the first card gets sprites.
      if(this.team == 0) {
         if(Canvas2.currentLevelIndex > 0) {
            this.deck.removeAllElements();
            this.deckCount = 0;
         } else {
            this.cardIds = null;
            this.cardIds = new byte[0];
            this.getDeckCard(0).initSprites();
         }
      }

      // optional sections: 0 = allowed card types, 1 = denied card types
      short sections = in.readShort();
      // Runs once per section. A tag other than 0 or 1 reads no length or data.
      while(--sections >= 0) {
         short length;
         switch(in.readByte()) {
         case 0:
            length = in.readShort();
            this.allowList = new byte[length];
            // A zero length leaves an empty array. For allowList, that means no type counts as
            // allowed.
            if(length > 0) {
               in.readFully(this.allowList);
            }
            break;
         case 1:
            length = in.readShort();
            this.denyList = new byte[length];
            if(length > 0) {
               in.readFully(this.denyList);
            }
         }
      }

   }

   /**
    * Builds an empty team 0 board with grid and queue, but no cards, lists or player number.
    */
   public Board() {
      this.team = 0;
      this.init();
   }

   /**
    * slot counts from 1 and indexes column slot - 1. For example, slot 2 with a selected type 1
    * unit and grid[1][1] empty stores 2 there. With no selected unit, a type above 2 or a taken
    * cell, the marker goes onto the queue instead. This needs a team 0 board, because only init
    * for team 0 creates grid and queue.
    */
   public final void markSlot(byte slot) {
      Unit unit;
      if((unit = this.selectedUnit) != null && unit.type <= 2 && this.grid[unit.type][slot - 1] == 0) {
         this.grid[unit.type][slot - 1] = slot;
      } else {
         this.queue[this.queueSize++] = slot;
      }
   }

   /**
    * Only team 0 boards give power, and only for grid rows 0 to 2. An occupied slot 0 or 1 gives
    * 10, and any other slot gives 1. A row above 2 returns 0 without touching the grid.
    */
   public final short slotBonus(int row, int slot) {
      Object unused = null;
      if(Engine.hashMismatch3()) {
         return 0;
      } else if(this.team == 0 && row <= 2) {
         // The cell holds a marker, so any positive value counts as occupied. applyBonuses passes
         // the unit type as the row.
         if(this.grid[row][slot] > 0) {
            switch(slot) {
            case 0:
               return 10;
            case 1:
               return 10;
            default:
               return 1;
            }
         } else {
            return 0;
         }
      } else {
         return 0;
      }
   }

   /**
    * Image 40 + slot is the same image drawQueued picks for that slot's marker (marker - 1 + 40).
    */
   public final void drawSlot(int x, int y, byte row, int slot) {
      if(this.grid[row][slot] > 0) {
         GMIDlet.drawStoredImage(40 + slot, x, y, Graphics.HCENTER | Graphics.VCENTER);
      }

   }

   /**
    * The marker is slot + 1. For example, marker 3 draws image 42, as drawSlot does for column 2.
    * Indexes at or past queueSize draw nothing.
    */
   public final void drawQueued(int x, int y, int index) {
      if(index < this.queueSize && this.queue[index] > 0) {
         GMIDlet.drawStoredImage(40 + this.queue[index] - 1, x, y, Graphics.HCENTER | Graphics.VCENTER);
      }

   }

   /**
    * Moves a marker between a grid cell and the queue. An occupied cell pushes slot + 1 onto the
    * queue and clears the cell. An empty cell takes the first queued marker for that slot and
    * fills the hole with the last queue entry. For example, queue [1,3,2] with slot 2 gives the
    * cell 3 and a queue of [1,2]. With no matching marker, nothing changes.
    */
   public final void toggleSlot(int row, int slot) {
      if(this.grid[row][slot] > 0) {
         this.queue[this.queueSize++] = (byte)(slot + 1);
         this.grid[row][slot] = 0;
      } else {
         for(int i = 0; i < this.queueSize; ++i) {
            if(this.queue[i] - 1 == slot) {
               this.grid[row][slot] = this.queue[i];
               this.queue[i] = this.queue[this.queueSize - 1];
               --this.queueSize;
               break;
            }
         }
      }

   }

   /**
    * Returns null for an empty slot. Otherwise it returns a title line and a line with an effect
    * label plus ": +" and the current power. For example, slot 0 of team 0 ends in ": +10".
    */
   public final String[] describeSlot(int row, int slot) {
      // Both lines come from text group 2. The title is entry 15 + slot, and the effect labels are
      // entries 0, 4 and 18 for slots 0, 1 and 2.
      if(this.grid[row][slot] > 0) {
         byte textGroup = 2;
         String[] lines;
         (lines = new String[2])[0] = GameScreen.getText(textGroup, 15 + slot);
         switch(slot) {
         case 0:
            lines[1] = GameScreen.getText(textGroup, textGroup - 2);
            break;
         case 1:
            lines[1] = GameScreen.getText(textGroup, textGroup + 2);
            break;
         case 2:
            lines[1] = GameScreen.getText(textGroup, textGroup + 16);
         }

         // The bonus is worked out again through slotBonus, so this shows what applyBonuses would
         // grant.
         lines[1] = new StringBuffer().append(lines[1]).append(": +").append(this.slotBonus(row, slot)).toString();
         return lines;
      } else {
         return null;
      }
   }

   /**
    * Capacities are fixed here: hand 9, reserve 4, equipped 3. The slot methods, saveCards and
    * loadCards read grid and queue, which exist only on team 0 boards.
    */
   private void init() {
      this.units = new Vector();
      this.deck = new Vector();
      this.permanent = new Vector();
      this.hand = new UnitInfo[9];
      this.reserve = new UnitInfo[4];
      this.equipped = new UnitInfo[3];
      if(this.team == 0) {
         this.queueSize = 0;
         this.queue = new byte[10];
         this.grid = new byte[3][];

         for(int row = 0; row < 3; ++row) {
            this.grid[row] = new byte[3];

            for(int col = 0; col < 3; ++col) {
               this.grid[row][col] = 0;
            }
         }
      }

   }

   /**
    * The layout is a short count and then one type byte per card. Each card is appended to the end
    * of the deck.
    */
   private void readCards(DataInputStream in, boolean loadSprites) throws IOException {
      short count = in.readShort();

      for(int i = 0; i < count; ++i) {
         this.addCard(in.readByte(), loadSprites);
      }

   }

   /**
    * The card object comes from UnitInfo.getUnit by type, and deckCount is always reset from the
    * deck size afterwards.
    */
   public final void addCard(byte typeId, boolean loadSprites) {
      UnitInfo card = UnitInfo.getUnit(typeId);
      this.deck.addElement(card);
      if(loadSprites) {
         card.initSprites();
      }

      this.deckCount = (short)this.deck.size();
   }

   /**
    * Removes only the first deck card with that type. If no card matches, the deck is left as it
    * was.
    */
   public final void removeCard(byte typeId) {
      for(int i = 0; i < this.deckCount; ++i) {
         if(this.getDeckCard(i).typeId == typeId) {
            this.deck.removeElementAt(i);
            --this.deckCount;
            return;
         }
      }

   }

   /**
    * Keeps deckCount in step with the vector. It does not re-check equipment.
    */
   private void removeCardAt(int index) {
      this.deck.removeElementAt(index);
      --this.deckCount;
   }

   /**
    * All cards of the board, in cardAt order.
    */
   public final UnitInfo[] getCards() {
      // The array is sized by totalCards, so each cardAt index inside it is valid. For example, 2
      // hand, 1 permanent and 3 deck cards give six entries.
      UnitInfo[] cards = new UnitInfo[this.totalCards()];

      for(int i = 0; i < cards.length; ++i) {
         cards[i] = this.cardAt(i);
      }

      return cards;
   }

   /**
    * Empties every zone, puts the given cards into the deck and sorts permanent and equipment
    * cards out of it again (free mode: the second player gets the first player's cards).
    */
   public final void setCards(UnitInfo[] cards) {
      // The counts are zeroed, so old hand, reserve and equipped entries are ignored rather than
      // erased.
      this.deck.removeAllElements();
      this.permanent.removeAllElements();
      this.deckCount = 0;
      this.handCount = 0;
      this.reserveCount = 0;
      this.equippedCount = 0;

      for(int i = 0; i < cards.length; ++i) {
         this.addCard(cards[i].typeId, false);
      }

      // Moves kind 0 cards to permanent and, when Canvas2.computeFlag(8) is 0, kind 3 and higher
      // cards into the equipped slots.
      this.refreshEquipment();
   }

   /**
    * Sets the unit's army back to this board before adding it, and keeps unitCount in step.
    */
   public final void addUnit(Unit unit) {
      unit.army = this;
      this.units.addElement(unit);
      ++this.unitCount;
      if(!unit.inert) {
         this.unitMask |= 1 << unit.type;
      }

   }

   /**
    * After the unit is removed, this clears the Engine's hover panel of that side (shownAlly for
    * team 0, target otherwise), checks the level end and rebuilds the draw cache.
    */
   public final void removeUnit(Unit unit, boolean killed) {
      this.units.removeElement(unit);
      --this.unitCount;
      if(this.team == 0) {
         Engine.instance.shownAlly = null;
         // On the last level (index levelCount - 1), losing team 0's type 0 unit calls
         // endBattle(false).
         if(Canvas2.currentLevelIndex == GameScreen.levelCount - 1 && unit.type == 0) {
            Engine.instance.endBattle(false);
         }
      } else {
         Engine.instance.target = null;
      }

      if(killed && !unit.inert) {
         ++this.killCount;
      }

      Engine.instance.checkLevelEnd();
      Engine.instance.paintAt(50, 50);
   }

   /**
    * Called at the start of a turn. Cooldown drops by one per turn and stops at 0. hasExtraAction
    * turns extraActionLeft back on each turn.
    */
   public final void resetTurn() {
      // These statics are shared, so starting either side's turn clears them for both boards.
      counterUnit = null;
      castingUnit = null;
      this.limitedCardPlayed = false;
      this.card25Played = false;
      if(this.cooldown > 0) {
         --this.cooldown;
      }

      if(this.hasExtraAction) {
         this.extraActionLeft = true;
      }

      for(int i = 0; i < this.unitCount; ++i) {
         this.getUnit(i).beginTurn();
      }

   }

   /**
    * Cards are drawn in font 3 when the unit's mana cannot pay the discounted cost, when isOncePerTurn()
    * holds once the turn's limited card is played, or when the type is still locked.
    */
   public final void drawHand(int y, int selected, UnitInfo[] cards, int count, int rows, Unit unit) {
      // Each row is the font 2 line height plus 4. The info panel sits two rows below the selected
      // row, plus 5. For example, y 20, lineHeight 14 and selected 1 give infoY = 20 + 3*14 + 5 =
      // 67.
      byte x = 30;
      int lineHeight = TextRenderer.getLineHeight(2) + 4;
      int frameHeight = lineHeight * rows;
      int infoY = y + (selected + 2) * lineHeight + 5;
      Engine.drawPanel(x, y, 130, frameHeight, selected, lineHeight, false);
      // When there are more rows than cards, the first row after the drawn cards shows
      // Canvas2.strings[10].
      if(rows > cards.length) {
         TextRenderer.drawString(2, Canvas2.strings[10], x, y + count * lineHeight, Graphics.TOP | Graphics.LEFT);
      }

      for(int i = 0; i < count; ++i) {
         int font = 2;
         // greyed out when unaffordable, blocked this turn or still locked
         if(cards[i].getDiscountedCost(unit.extraMask) > unit.mana || cards[i].isOncePerTurn() && this.limitedCardPlayed || !Engine.isCardAllowed(cards[i].typeId)) {
            font = 3;
         }

         // Card names are at even entries of text group 0, at typeId * 2.
         TextRenderer.drawString(font, GameScreen.getText(0, cards[i].typeId * 2), x, y, Graphics.TOP | Graphics.LEFT);
         y += lineHeight;
      }

      // Info is drawn only when the selection is a real card, not the extra row.
      if(selected < cards.length) {
         cards[selected].drawInfo(86, infoY, 140, 0, this.selectedUnit, 1, Graphics.TOP);
      }

   }

   /**
    * Each drawCard returns the y for the next card. The loop stops once the next card's bottom
    * would pass maxY + 10, and the returned y allows paging from a later start. For example, with
    * cardHeight 30 and maxY 100, a y of 85 stops, since 115 > 110.
    */
   public final int drawUnitCards(int x, int y, int maxY, int start) {
      int cardHeight = Unit.cardHeight();

      for(int i = start; i < this.unitCount; ++i) {
         if((y = this.getUnit(i).drawCard(x, y)) + cardHeight > maxY + 10) {
            break;
         }
      }

      return y;
   }

   /**
    * Draws one 5x5 square per unit in the given color, in scaled map coordinates.
    */
   public final void drawUnits(Graphics g, int x, int y, int scaleX, int scaleY, int color) {
      g.setColor(color);

      for(int i = 0; i < this.unitCount; ++i) {
         Actor actor;
         // the selected unit blinks
         if(this.selectedUnit != (actor = this.getUnit(i)) || Engine.frameCount % 4 == 0) {
            // Tile coordinates are shifted left by 4, which is 16 px per tile, and then divided by
            // the map scale. For example, gridX 5 with scaleX 8 gives an offset of 10.
            g.fillRect(x + (actor.gridX << 4) / scaleX, y + (actor.gridY << 4) / scaleY, 5, 5);
         }
      }

   }

   /**
    * Checks only the live hand entries, below handCount.
    */
   private boolean hasHandCard(byte typeId) {
      for(int i = 0; i < this.handCount; ++i) {
         if(this.hand[i].typeId == typeId) {
            return true;
         }
      }

      return false;
   }

   private boolean hasReserveCard(byte typeId) {
      for(int i = 0; i < this.reserveCount; ++i) {
         if(this.reserve[i].typeId == typeId) {
            return true;
         }
      }

      return false;
   }

   /**
    * There are no capacity checks, so the caller must make sure the target zone has room. Zone 0
    * sends ranged cards to the hand and others to the reserve. Zone 3 goes through addCard by type
    * id, so the deck holds what UnitInfo.getUnit returns for that type.
    */
   public final void placeCard(UnitInfo card, int zone) {
      switch(zone) {
      case 0:
         if(card.isRanged()) {
            this.hand[this.handCount++] = card;
         } else {
            this.reserve[this.reserveCount++] = card;
         }
         break;
      case 1:
         this.permanent.addElement(card);
         break;
      case 2:
         this.equipped[this.equippedCount++] = card;
         break;
      case 3:
         this.addCard(card.typeId, false);
      }

   }

   /**
    * Zone 0 counts hand and reserve together, as getCard does. For example, start 2, count 3 and
    * total 4 draw indexes 2 and 3 only. Permanent icons are spaced 10 apart, all others 42.
    */
   public final void drawZoneIcons(int x, int y, int start, int count, int zone) {
      int total;
      switch(zone) {
      case 0:
         total = this.handCount + this.reserveCount;
         break;
      case 1:
         total = this.permanent.size();
         break;
      case 2:
         total = this.equippedCount;
         break;
      default:
         total = this.deckCount;
      }

      int end = Math.min(start + count, total);

      for(int i = start; i < end; ++i) {
         this.getCard(i, zone).drawIcon(x, y);
         x += zone == 1?10:42;
      }

   }

   /**
    * In zone 0, indexes past the hand continue into the reserve. For example, handCount 3 and
    * index 4 give reserve[1]. Any zone above 2 is read from the deck.
    */
   public final UnitInfo getCard(int index, int zone) {
      UnitInfo card = null;
      switch(zone) {
      case 0:
         if(index < this.handCount) {
            card = this.hand[index];
         } else {
            card = this.reserve[index - this.handCount];
         }
         break;
      case 1:
         card = (UnitInfo)this.permanent.elementAt(index);
         break;
      case 2:
         card = this.equipped[index];
         break;
      default:
         card = this.getDeckCard(index);
      }

      return card;
   }

   /**
    * Category 1 goes to the hand and category 2 to the reserve (up to 4), each only under the hand
    * limit and with no duplicate type. Categories above 2 fill equipment slots, up to 3. If none
    * applies, the card stays in the deck.
    */
   public final void equipFromDeck(int index) {
      Object unused = null;
      if(Engine.hashMismatch3()) {
         return;
      }

      UnitInfo card;
      // A duplicate type already in hand or reserve leaves the card in the deck, and later deck
      // indexes stay as they were.
      if((card = this.getDeckCard(index)).kind == 1 && this.handLimit > this.handCount + this.reserveCount) {
         if(!this.hasHandCard(card.typeId)) {
            this.hand[this.handCount++] = card;
            this.removeCardAt(index);
         }
      } else if(card.kind == 2 && this.handLimit > this.handCount + this.reserveCount && this.reserveCount < this.reserve.length) {
         if(!this.hasReserveCard(card.typeId)) {
            this.reserve[this.reserveCount++] = card;
            this.removeCardAt(index);
         }
      } else if(card.kind > 2 && this.equippedCount < 3) {
         this.equipped[this.equippedCount++] = card;
         this.removeCardAt(index);
         // Besides updating the flags, this may move further deck cards into permanent or
         // equipment, which shifts deck indexes.
         this.refreshEquipment();
      }

   }

   /**
    * index uses the combined hand-then-reserve numbering of getCard zone 0. The card is appended
    * to the end of the deck.
    */
   public final void returnToDeck(int index) {
      if(index < this.handCount) {
         this.removeHandAt(index);
      } else {
         this.removeReserveAt(index - this.handCount);
      }

   }

   /**
    * For example, equipped [A,B,C] with index 0 becomes [C,B], and A's type is appended to the
    * deck. When Canvas2.computeFlag(8) is 0, refreshEquipment can then move a kind 3 or higher
    * deck card, including the one just returned, into the free slot.
    */
   public final void unequip(int index) {
      this.addCard(this.equipped[index].typeId, false);
      this.equipped[index] = this.equipped[this.equippedCount - 1];
      --this.equippedCount;
      this.refreshEquipment();
   }

   /**
    * Walks the combined index and stops at the first null, which cardAt returns past totalCards.
    */
   public final void drawCardIcons(int x, int y, int start, int count) {
      byte spacing = 44;
      UnitInfo card = null;

      for(int i = start; i < start + count && (card = this.cardAt(i)) != null; ++i) {
         card.drawIcon(x, y);
         x += spacing;
      }

   }

   /**
    * The combined order is hand, reserve, permanent, equipped, deck. For example, with 2 hand, 1
    * reserve, 2 permanent and 1 equipped card, index 4 is permanent[1] and index 6 is deck[0].
    */
   public final UnitInfo cardAt(int index) {
      if(index < this.totalCards()) {
         int zone = this.zoneOf(index);
         return this.getCard(this.indexInZone(index), zone);
      } else {
         return null;
      }
   }

   public final int totalCards() {
      return this.handCount + this.reserveCount + this.permanent.size() + this.equippedCount + this.deckCount;
   }

   /**
    * Returns 0 whenever Engine.hashMismatch3(), whatever the index.
    */
   public final int zoneOf(int index) {
      Object unused = null;
      if(Engine.hashMismatch3()) {
         return 0;
      } else if(index < this.handCount + this.reserveCount) {
         return 0;
      } else if(index - this.handCount - this.reserveCount < this.permanent.size()) {
         return 1;
      } else {
         return index - this.handCount - this.reserveCount - this.permanent.size() < this.equippedCount?2:3;
      }
   }

   /**
    * Uses the same bounds as zoneOf and must stay in step with it, but has no hashMismatch3 check.
    */
   private int indexInZone(int index) {
      if(index < this.handCount + this.reserveCount) {
         return index;
      } else if(index - this.handCount - this.reserveCount < this.permanent.size()) {
         return index - this.handCount - this.reserveCount;
      } else {
         return index - this.handCount - this.reserveCount - this.permanent.size() < this.equippedCount?index - this.handCount - this.reserveCount - this.permanent.size():index - this.handCount - this.reserveCount - this.permanent.size() - this.equippedCount;
      }
   }

   /**
    * Uses the same decoding as cardAt but removes the card. Hand, reserve and equipped removals
    * move the last entry into the gap, so later indexes can change. Equipment flags are not
    * recomputed here.
    */
   public final UnitInfo takeCard(int index) {
      UnitInfo card = null;
      int zone;
      if(index < this.handCount + this.reserveCount) {
         zone = 0;
      } else if(index - this.handCount - this.reserveCount < this.permanent.size()) {
         zone = 1;
         index = index - this.handCount - this.reserveCount;
      } else if(index - this.handCount - this.reserveCount - this.permanent.size() < this.equippedCount) {
         zone = 2;
         index = index - this.handCount - this.reserveCount - this.permanent.size();
      } else {
         zone = 3;
         index = index - this.handCount - this.reserveCount - this.permanent.size() - this.equippedCount;
      }

      switch(zone) {
      case 0:
         if(index < this.handCount) {
            card = this.hand[index];
            this.hand[index] = this.hand[this.handCount - 1];
            --this.handCount;
         } else {
            index -= this.handCount;
            card = this.reserve[index];
            this.reserve[index] = this.reserve[this.reserveCount - 1];
            --this.reserveCount;
         }
         break;
      case 1:
         card = (UnitInfo)this.permanent.elementAt(index);
         this.permanent.removeElementAt(index);
         break;
      case 2:
         card = this.equipped[index];
         this.equipped[index] = this.equipped[this.equippedCount - 1];
         --this.equippedCount;
         break;
      case 3:
         card = this.getDeckCard(index);
         this.removeCardAt(index);
      }

      return card;
   }

   /**
    * Also clears the static targets and the static Unit path lists, which affects every board.
    */
   public final void dispose() {
      int i;
      for(i = 0; i < this.unitCount; ++i) {
         this.getUnit(i).releaseIcon();
      }

      for(i = 0; i < this.handCount; ++i) {
         this.hand[i].release();
      }

      for(i = 0; i < this.reserveCount; ++i) {
         this.reserve[i].release();
      }

      for(i = 0; i < this.deckCount; ++i) {
         ((UnitInfo)this.deck.elementAt(i)).release();
      }

      this.units.removeAllElements();
      this.deck.removeAllElements();
      targets.removeAllElements();
      Unit.reachable.removeAllElements();
      Unit.path.removeAllElements();
      // Both vectors are null after this, so the board cannot be used again.
      this.units = null;
      this.deck = null;
   }

   /**
    * Finds the first unit that has actions left. It selects that unit only when select is true, but
    * reports whether one exists either way.
    */
   public final boolean selectAvailableUnit(boolean select) {
      for(byte i = 0; i < this.unitCount; ++i) {
         Unit unit;
         if((unit = this.getUnit(i)).hasActionsLeft()) {
            if(select) {
               this.selectedUnit = unit;
            }

            return true;
         }
      }

      return false;
   }

   /**
    * Selects and returns the first unit on the target's grid cell that still has actions left.
    * When none is found, the selection is left unchanged.
    */
   public final Unit selectUnitAt(Actor target) {
      for(int i = 0; i < this.unitCount; ++i) {
         Unit unit;
         if(target.sameGridCell(unit = this.getUnit(i)) && unit.hasActionsLeft()) {
            this.selectedUnit = unit;
            return this.selectedUnit;
         }
      }

      return null;
   }

   /**
    * Unlike selectUnitAt, this ignores remaining actions and changes no selection.
    */
   public final Unit findUnit(Actor target) {
      for(int i = 0; i < this.unitCount; ++i) {
         Unit unit;
         if(target.sameGridCell(unit = this.getUnit(i))) {
            return unit;
         }
      }

      return null;
   }

   /**
    * Card type 25 applies no skill and ends the battle as lost. Every other type is applied to each
    * unit.
    */
   public final void applyCard(UnitInfo card, Unit source) {
      if(card.typeId == 25) {
         Engine.instance.endBattle(false);
      } else {
         for(int i = 0; i < this.unitCount; ++i) {
            this.getUnit(i).applySkill(card, source);
         }
      }

   }

   public final boolean hasNoUnits() {
      // Checks the vector size, not unitCount.
      if(this.units.size() != 0) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * Sends every hand and reserve card to the front of the deck, then deals again. For example,
    * hand [A,B] and reserve [C] give a deck starting C, A, B. Each swap here copies the last entry
    * onto itself, because i is always handCount - 1.
    */
   public final void rebuildDeck() {
      int i;
      for(i = this.handCount - 1; i >= 0; --i) {
         this.deck.insertElementAt(this.hand[i], 0);
         this.hand[i] = this.hand[this.handCount - 1];
         --this.handCount;
      }

      for(i = this.reserveCount - 1; i >= 0; --i) {
         this.deck.insertElementAt(this.reserve[i], 0);
         this.reserve[i] = this.reserve[this.reserveCount - 1];
         --this.reserveCount;
      }

      this.deckCount = (short)this.deck.size();

      // first pass honours the allow list, second pass fills the remaining slots
      for(i = this.deckCount - 1; i >= 0; --i) {
         this.tryPlace(this.getDeckCard(i), i, true);
      }

      for(i = this.deckCount - 1; i >= 0; --i) {
         this.tryPlace(this.getDeckCard(i), i, false);
      }

   }

   /**
    * Does nothing once hand plus reserve reach handLimit. A ranged card that finds the hand array
    * full can still go to the reserve if isSpecial() also holds. A card is placed only if canPlay
    * allows it and its type is not already in that zone.
    */
   private void tryPlace(UnitInfo card, int index, boolean strict) {
      byte typeId = card.typeId;
      if(this.handLimit <= this.handCount + this.reserveCount) {
         return;
      }

      if(card.isRanged() && this.handCount < this.hand.length) {
         if(this.canPlay(typeId, strict) && !this.hasHandCard(typeId)) {
            this.hand[this.handCount++] = card;
            this.removeCardAt(index);
         }
      } else if(card.isSpecial() && this.reserveCount < this.reserve.length && this.canPlay(typeId, strict) && !this.hasReserveCard(typeId)) {
         this.reserve[this.reserveCount++] = card;
         this.removeCardAt(index);
      }

   }

   /**
    * Walks downward because each removal moves the last entry into position i, and that entry has
    * already been checked.
    */
   public final void returnDeniedCards() {
      int i;
      for(i = this.handCount - 1; i >= 0; --i) {
         if(this.isDenied(this.hand[i].typeId)) {
            this.removeHandAt(i);
         }
      }

      for(i = this.reserveCount - 1; i >= 0; --i) {
         if(this.isDenied(this.reserve[i].typeId)) {
            this.removeReserveAt(i);
         }
      }

   }

   /**
    * Does nothing when Engine.hashMismatch3() is true, so the card stays in hand.
    */
   private void removeHandAt(int index) {
      Object unused = null;
      if(Engine.hashMismatch3()) {
         return;
      }

      this.addCard(this.hand[index].typeId, false);
      this.hand[index] = this.hand[this.handCount - 1];
      --this.handCount;
   }

   /**
    * Appends the card's type to the deck, then fills the gap with the last reserve entry.
    */
   private void removeReserveAt(int index) {
      this.addCard(this.reserve[index].typeId, false);
      this.reserve[index] = this.reserve[this.reserveCount - 1];
      --this.reserveCount;
   }

   private boolean canPlay(byte typeId, boolean strict) {
      // A denied type always fails. The allow list only matters when strict is set. For example, a
      // type missing from allowList passes with strict false unless it is denied.
      if(!this.isAllowed(typeId) && strict || this.isDenied(typeId)) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * A non-null but empty list returns false for every type.
    */
   private boolean isAllowed(byte typeId) {
      if(this.allowList != null) {
         for(int i = 0; i < this.allowList.length; ++i) {
            if(this.allowList[i] == typeId) {
               return true;
            }
         }

         return false;
      } else {
         return true;
      }
   }

   private boolean isDenied(byte typeId) {
      if(this.denyList != null) {
         for(int i = 0; i < this.denyList.length; ++i) {
            if(this.denyList[i] == typeId) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Returns reserve cards sharing a flag bit with card and costing no more than budget after
    * discount, or null when none match. The result is also left in the static counterCards. When
    * every reserve card matches, the working array itself is returned.
    */
   public final UnitInfo[] findCounterCards(UnitInfo card, short budget, byte discountMask) {
      // For a summon, the method returns null and counterCards keeps its earlier value.
      if(card.isSummon()) {
         return null;
      } else {
         int found = 0;
         UnitInfo[] matches = new UnitInfo[this.reserveCount];

         int i;
         for(i = 0; i < this.reserveCount; ++i) {
            // For example, with 3 reserve cards of which 2 match, a new array of length 2 is
            // built. With 0 matches, counterCards becomes null.
            if((this.reserve[i].flags & card.flags) != 0 && this.reserve[i].getDiscountedCost(discountMask) <= budget) {
               matches[found++] = this.reserve[i];
            }
         }

         counterCards = null;
         if(found > 0) {
            if(found < this.reserveCount) {
               counterCards = new UnitInfo[found];

               for(i = 0; i < found; ++i) {
                  counterCards[i] = matches[i];
               }
            } else {
               counterCards = matches;
            }
         }

         return counterCards;
      }
   }

   public final void cacheUnitsWithin(int centerX, int centerY, int halfWidth, int halfHeight) {
      for(int i = 0; i < this.unitCount; ++i) {
         this.getUnit(i).cacheIfWithin(centerX, centerY, halfWidth, halfHeight);
      }

   }

   /**
    * Reads the shared static targets and matches actors by grid cell.
    */
   public static final boolean matchesTarget(Actor actor) {
      for(int i = 0; i < targets.size(); ++i) {
         if(actor.sameGridCell((Actor)targets.elementAt(i))) {
            return true;
         }
      }

      return false;
   }

   public final boolean tryCounter(UnitInfo card) {
      Unit unit;
      // findBestUnit changes selectedUnit and the draw cache even if unit.tryCounter then fails.
      if((unit = this.findBestUnit(card)) == null) {
         return false;
      } else {
         return unit.tryCounter(card);
      }
   }

   /**
    * Picks the unit with the most mana that can receive the card, and ties go to the earlier
    * unit. For type 25, only the first type 0 unit is considered. The chosen unit becomes selected
    * and is added to the draw cache unless an actor on its cell is already there.
    */
   public final Unit findBestUnit(UnitInfo card) {
      // Starting at -1 lets a unit with 0 mana be chosen.
      short bestMana = -1;
      Unit best = null;

      for(int i = 0; i < this.unitCount; ++i) {
         Unit unit = this.getUnit(i);
         if(card.typeId == 25) {
            // this card only goes to the unit of type 0
            if(unit.type == 0) {
               if(unit.hasCounter(card)) {
                  best = unit;
               }
               break;
            }
         } else if(unit.mana > bestMana && unit.hasCounter(card)) {
            bestMana = unit.mana;
            best = unit;
         }
      }

      if(best != null) {
         this.selectedUnit = best;
         Actor.addUniqueToCache(best);
      }

      return best;
   }

   /**
    * Only a strictly smaller distance replaces the current pick, so ties keep the earlier unit.
    * With no units, the result is null.
    */
   public final Unit nearestUnit(Unit target) {
      int bestDistance = Integer.MAX_VALUE;
      Unit nearest = null;

      for(int i = 0; i < this.unitCount; ++i) {
         Unit unit = this.getUnit(i);
         int distance;
         // Compares tile coordinates, as isUnitWithin does.
         if((distance = Unit.distance(unit.gridX, unit.gridY, target.gridX, target.gridY)) < bestDistance) {
            bestDistance = distance;
            nearest = unit;
         }
      }

      return nearest;
   }

   public final boolean isUnitWithin(Unit target, int range) {
      for(int i = 0; i < this.unitCount; ++i) {
         Actor actor = this.getUnit(i);
         // The distance must be strictly below range. For example, range 3 and distance 3 do not
         // count.
         if(range > Unit.distance(actor.gridX, actor.gridY, target.gridX, target.gridY)) {
            return true;
         }
      }

      return false;
   }

   public final UnitInfo getHandCard(byte index) {
      Object unused = null;
      if(Engine.hashMismatch3()) {
         return null;
      }

      return this.hand[index];
   }

   public final Unit getUnit(int index) {
      return (Unit)this.units.elementAt(index);
   }

   public final Unit findUnitByType(byte type) {
      Unit unit = null;

      // The loop body is empty. The condition both fetches the unit and stops at the first one of
      // that type.
      for(int i = 0; i < this.unitCount && (unit = (Unit)this.units.elementAt(i)).type != type; ++i) {
      }

      return unit;
   }

   /**
    * refreshEquipment runs even when apply is false, so flags and zones are updated in any case.
    * For example, permanent prices 5 and 7 give a bonus of 12. A type 1 unit with grid[1][0] set
    * then gets growMana(12) and then growMana(10).
    */
   public final void applyBonuses(boolean apply) {
      short bonus = this.refreshEquipment();
      if(apply) {
         for(int i = 0; i < this.unitCount; ++i) {
            Unit unit;
            (unit = this.getUnit(i)).growMana(bonus);
            if(this.hasArmor) {
               unit.growHealthByFifth();
            }

            unit.growMana(this.slotBonus(unit.type, 0));
            unit.growHealth(this.slotBonus(unit.type, 1));
         }
      }

   }

   public final short refreshEquipment() {
      Object unused = null;
      if(Engine.hashMismatch3()) {
         return 0;
      }

      this.hasArmor = false;
      this.hasDamageBoost = false;
      this.hasExpand = false;
      this.hasExtraAction = false;
      this.extraActionLeft = false;
      this.hasMoveBonus = false;

      // Walks down from the end. removeCardAt(i) never shifts an unvisited card, and cards
      // appended by addCard land past i, so they are not visited again.
      for(int i = this.deckCount - 1; i >= 0; --i) {
         UnitInfo card;
         if((card = (UnitInfo)this.deck.elementAt(i)).kind == 0) {
            this.permanent.addElement(card);
            this.removeCardAt(i);
         } else if(Canvas2.computeFlag(8) == 0 && card.kind >= 3) {
            if(this.equippedCount < 3) {
               this.placeCard(card, 2);
               this.removeCardAt(i);
            } else if(card.kind == 4 || card.kind == 6) {
               // replace the first equipped card that is neither of these two kinds
               for(int slot = 0; slot < 3; ++slot) {
                  if(this.equipped[slot].kind != 4 && this.equipped[slot].kind != 6) {
                     this.addCard(this.equipped[slot].typeId, false);
                     this.equipped[slot] = card;
                     this.removeCardAt(i);
                     break;
                  }
               }
            }
         }
      }

      short bonus = this.permanentBonus();

      for(int i = 0; i < this.equippedCount; ++i) {
         if(this.equipped[i].kind == 3) {
            this.hasArmor = true;
         } else if(this.equipped[i].kind == 4) {
            this.hasDamageBoost = true;
         } else if(this.equipped[i].kind == 5) {
            this.hasExpand = true;
         } else if(this.equipped[i].kind == 6) {
            this.hasExtraAction = true;
            this.extraActionLeft = true;
         } else if(this.equipped[i].kind == 7) {
            this.hasMoveBonus = true;
         }
      }

      if(this.hasExpand) {
         this.handLimit = 9;
      } else {
         this.handLimit = 8;
         // Without the kind 5 card the cap falls back to 8, so a ninth held card goes back through
         // returnToDeck.
         if(this.handCount + this.reserveCount == 9) {
            this.returnToDeck(this.handCount - 1);
         }
      }

      return bonus;
   }

   public final short permanentBonus() {
      short sum = 0;

      for(int i = 0; i < this.permanent.size(); ++i) {
         sum += ((UnitInfo)this.permanent.elementAt(i)).getPrice();
      }

      return sum;
   }

   public final void grantExtraAction() {
      for(int i = 0; i < this.unitCount; ++i) {
         this.getUnit(i).extraAction = true;
      }

   }

   /**
    * Each pending roll is used once. Engine.randomInt(100) values below 70 return true.
    */
   public final boolean consumeRoll() {
      if(!this.rollPending) {
         return false;
      } else {
         this.rollPending = false;
         if(Engine.randomInt(100) < 70) {
            return true;
         } else {
            return false;
         }
      }
   }

   private UnitInfo getDeckCard(int index) {
      Object unused = null;
      if(Engine.hashMismatch3()) {
         return null;
      }

      return (UnitInfo)this.deck.elementAt(index);
   }

   public final int totalPoints() {
      int sum = 0;

      for(int i = 0; i < this.unitCount; ++i) {
         sum += this.getUnit(i).mana;
      }

      return sum;
   }

   private boolean hasActiveUnit() {
      for(int i = 0; i < this.unitCount; ++i) {
         if(!this.getUnit(i).inert) {
            return true;
         }
      }

      return false;
   }

   /**
    * Runs only when some unit is not inert. It deals one group 3 card into the reserve and seven
    * hand cards: two from group 1 with limit 6, two from group 2, one from group 4 and two from
    * group 5. That makes eight cards, the default handLimit.
    */
   public final void dealStartingHand() {
      if(this.hasActiveUnit()) {
         this.handCount = 0;
         this.reserveCount = 0;
         UnitInfo card;
         (card = UnitInfo.findUnit(3, -1)).initSprites();
         this.reserve[this.reserveCount++] = card;
         this.addRandomHandCard(1, 6);
         this.addRandomHandCard(1, 6);
         this.addRandomHandCard(2, -1);
         this.addRandomHandCard(2, -1);
         this.addRandomHandCard(4, -1);
         this.addRandomHandCard(5, -1);
         this.addRandomHandCard(5, -1);
      }

   }

   /**
    * The check covers only the hand, so a type already in the reserve can be drawn again.
    */
   private void addRandomHandCard(int group, int limit) {
      Object unused = null;
      UnitInfo card;
      // draw again until the type is not already in hand
      do {
         card = UnitInfo.findUnit(group, limit);
      } while(this.hasHandCard(card.typeId));

      card.initSprites();
      this.hand[this.handCount++] = card;
   }

   /**
    * Integer division drops the remainder. For example, a total of 100 over 3 units gives 33 mana
    * and max mana each. With no units, the division throws ArithmeticException.
    */
   public final void sharePoints(int total) {
      short share = (short)(total / this.unitCount);

      for(int i = 0; i < this.unitCount; ++i) {
         this.getUnit(i).mana = share;
         this.getUnit(i).maxMana = share;
      }

   }

   /**
    * Each unit takes the board's team, and collision flags 4 (team 0) or 8 (otherwise).
    */
   public final void setSide(boolean secondSide) {
      if(secondSide) {
         this.team = 1;
      } else {
         this.team = 0;
      }

      for(int i = 0; i < this.unitCount; ++i) {
         this.getUnit(i).team = this.team;
         // Team 0 units get collision flags 4 and every other team gets 8.
         this.getUnit(i).collisionFlags = (byte)(this.team == 0?4:8);
      }

   }

   /**
    * Each unit's updateIdle runs before it is checked, and the loop stops at the first busy unit,
    * so later units are not updated in that call.
    */
   public final boolean allUnitsIdle() {
      for(int i = 0; i < this.unitCount; ++i) {
         Unit unit;
         (unit = this.getUnit(i)).updateIdle();
         if(unit.animIndex >= 4 || unit.hitTimer > 0 || unit.finished) {
            return false;
         }
      }

      return true;
   }

   /**
    * Must match loadCards field by field: queue, 3x3 grid, hand, reserve, equipped, permanent,
    * deck. Each zone is a short count followed by type bytes. The grid and queue are only created
    * for team 0.
    */
   public final void saveCards(DataOutputStream out) throws IOException {
      // Writes only the first queueSize queue bytes, then the nine grid bytes with no length
      // prefix.
      out.writeShort(this.queueSize);
      if(this.queueSize > 0) {
         out.write(this.queue, 0, this.queueSize);
      }

      int i;
      for(i = 0; i < 3; ++i) {
         out.write(this.grid[i]);
      }

      out.writeShort(this.handCount);

      for(i = 0; i < this.handCount; ++i) {
         out.writeByte(this.hand[i].typeId);
      }

      out.writeShort(this.reserveCount);

      for(i = 0; i < this.reserveCount; ++i) {
         out.writeByte(this.reserve[i].typeId);
      }

      out.writeShort(this.equippedCount);

      for(i = 0; i < this.equippedCount; ++i) {
         out.writeByte(this.equipped[i].typeId);
      }

      out.writeShort(this.permanent.size());

      for(i = 0; i < this.permanent.size(); ++i) {
         out.writeByte(((UnitInfo)this.permanent.elementAt(i)).typeId);
      }

      out.writeShort(this.deckCount);

      for(i = 0; i < this.deckCount; ++i) {
         out.writeByte(this.getDeckCard(i).typeId);
      }

   }

   /**
    * Reads into a board as left by init: permanent and deck cards are appended to what is already
    * there. Equipped and permanent cards get no sprites here, whatever loadSprites says.
    */
   public final void loadCards(DataInputStream in, boolean loadSprites) throws IOException {
      this.queueSize = in.readShort();
      if(this.queueSize > 0) {
         in.read(this.queue, 0, this.queueSize);
      }

      int i;
      for(i = 0; i < 3; ++i) {
         in.readFully(this.grid[i]);
      }

      this.handCount = in.readShort();

      for(i = 0; i < this.handCount; ++i) {
         this.hand[i] = UnitInfo.getUnit(in.readByte());
         if(loadSprites) {
            this.hand[i].initSprites();
         }
      }

      this.reserveCount = in.readShort();

      for(i = 0; i < this.reserveCount; ++i) {
         this.reserve[i] = UnitInfo.getUnit(in.readByte());
         if(loadSprites) {
            this.reserve[i].initSprites();
         }
      }

      this.equippedCount = in.readShort();

      for(i = 0; i < this.equippedCount; ++i) {
         this.equipped[i] = UnitInfo.getUnit(in.readByte());
      }

      short permanentCount = in.readShort();

      for(i = 0; i < permanentCount; ++i) {
         this.permanent.addElement(UnitInfo.getUnit(in.readByte()));
      }

      this.readCards(in, loadSprites);
      this.deckCount = (short)this.deck.size();
   }

   /**
    * Must match loadState's order: three flags, cooldown, bonus flag, then the unit count and each
    * unit. When Engine.hashMismatch3() is true, nothing at all is written.
    */
   public final void saveState(DataOutputStream out) throws IOException {
      Object unused = null;
      if(Engine.hashMismatch3()) {
         return;
      }

      out.writeBoolean(this.rollPending);
      out.writeBoolean(this.doubleDamage);
      out.writeBoolean(this.locked);
      out.writeShort(this.cooldown);
      out.writeBoolean(this.limitedCardPlayed);
      out.writeShort(this.unitCount);

      for(int i = 0; i < this.unitCount; ++i) {
         this.getUnit(i).save(out);
      }

   }

   /**
    * Units go through addUnit, so each one gets its army link, unitCount goes up and unitMask
    * gains its bit. Units already on the board are kept.
    */
   public final void loadState(DataInputStream in) throws IOException {
      this.rollPending = in.readBoolean();
      this.doubleDamage = in.readBoolean();
      this.locked = in.readBoolean();
      this.cooldown = in.readShort();
      this.limitedCardPlayed = in.readBoolean();
      short count = in.readShort();

      for(int i = 0; i < count; ++i) {
         this.addUnit(new Unit(in));
      }

   }
}
