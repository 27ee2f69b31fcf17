/*
 * Loads a dialogue script of lines shaped like "[i](speaker)text" ending in newlines, or composes
 * a one-page promotion and new-unit notice. It then splits the text into pages, wraps each page to
 * 182 pixels and tracks which page and lines are shown. Each constructor runs resetState and then
 * loadText once. After that, handleKey, isPageEmpty and autoAdvance move through the pages, while
 * drawText and drawPortraits paint the current one. Pages whose speaker is "empty" ignore keys and
 * move on after enough idle ticks.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DialogueText {
  private byte dialogueId;
  private String text;
  /**
   * Raw text of each page, from its "[i]" tag up to the newline; pageContents holds the part after
   * the first ")" and speakers the part inside the parentheses.
   */
  private String[] pageLines;
  private String[] pageContents;
  private String[] speakers;
  /**
   * Each page's content broken into display lines; lineCounts[i] equals wrappedLines[i].length.
   */
  private String[][] wrappedLines;
  private int[] lineCounts;
  private int linesPerPage;     // Visible lines per page

  private int scrollOffset;     // First visible line of the current page
  private Image[] images;       // 0 : Player Portrait, 1 : Soldier Portrait, 2 : Girl Portrait
  private boolean showPlayerPortrait;
  private boolean showSoldierPortrait;
  private boolean showGirlPortrait;
  private int pageCount;        // Total Page
  /**
   * Reaches pageCount once the last page is passed, which drawText and handleKey treat as the end.
   */
  private int currentPage;      // Selected Page
  private int idleTicks;        // Idle time before showing new page
  
  /**
   * Rank reached, 1 to 9; any other value adds no promotion sentence.
   */
  private int promotionLevel = 0;    // Level up
  /**
   * Unit unlocked, 1 to 8; 0 or any other value adds no unit sentence.
   */
  private int newUnitType = 0;  // Soldier Type
  private boolean showPromotion;

    DialogueText(final byte aDialogueNumber, final Image[] someImages) {
      dialogueId = aDialogueNumber;
      images = someImages;
      resetState();
      loadText();
    }

    // Builds a promotion / new unit notice instead of loading a dialogue file
    DialogueText(final byte aDialogueNumber, final Image[] someImages, final int aPromotionLevel, final int aNewUnitType, final boolean aShowPromotion) {
      // The passed number is ignored; id 19 makes loadText compose the notice from the three
      // fields set below, so they must be assigned before loadText runs.
      dialogueId = 19;
      images = someImages;
      promotionLevel = aPromotionLevel;
      newUnitType = aNewUnitType;
      showPromotion = aShowPromotion;
      resetState();
      loadText();
    }
  
  private void resetState() {
    pageCount = 0;
    currentPage = 0;
    scrollOffset = 0;
    // With a line height of 15, for example, 60 / 15 gives 4 visible lines; integer division drops
    // any leftover height.
    linesPerPage = 60 / GameConfig.lineHeight;
    idleTicks = 0;
  }
  
  /**
   * Codes -5, -6 and 53 all confirm; 53 is the MIDP code for the 5 key. Returns false only when a
   * confirm moves past the last page or the dialogue has already ended; every other case returns
   * true, including any key on an empty-speaker page.
   */
  public final boolean handleKey(final int keyCode) {
    if (!isPageEmpty()) {
      switch (keyCode) {
        case -5:
        case -6:
        case 53:
          if (currentPage < pageCount) {
            // If not yet scrolled to the end, scroll down by one page of lines
            if (scrollOffset + linesPerPage < lineCounts[currentPage]) {
              // Example: 10 lines shown 4 at a time start at offsets 0, 4 and 8; at 8, 8 + 4 is
              // not below 10, so the next press turns the page.
              scrollOffset += linesPerPage;
            } else {
              // nextPage sets the new page's portraits; scrollOffset is reset so the new page
              // starts at its first line.
              nextPage();
              scrollOffset = 0;
              if (currentPage < pageCount) {
                return true; // More pages left
              }
              else return false; // Past the last page, stop
            }
          }
          else return false; // Already end
          break;
        default:
          break;
      }
    }
    return true;
  }
  
  public final void drawText(final Graphics aGraphics) {
    // Nothing is drawn once every page has been passed.
    if (currentPage >= pageCount || currentPage < 0) {
      return;
    }
    // A page shorter than the window is drawn whole from the top, whatever scrollOffset holds;
    // otherwise linesPerPage lines starting at scrollOffset are drawn, stopping at the page's last
    // line.
    if (lineCounts[currentPage] < linesPerPage) {
      // Here, draw text
      for (int i = 0; i < lineCounts[currentPage]; i++) {
        Draw.drawText(aGraphics, wrappedLines[currentPage][i], 20, 243 + i * GameConfig.lineHeight, 65535, 20); // 65535 : cyan
      }
      return;
    }
    for (int i = scrollOffset; i < scrollOffset + linesPerPage && i < lineCounts[currentPage]; i++) {
      Draw.drawText(aGraphics, wrappedLines[currentPage][i], 20, 243 + (i - scrollOffset) * GameConfig.lineHeight, 65535, 20);
    }
  }
  
  /**
   * Anchor 40 is Graphics.BOTTOM | Graphics.RIGHT, so the player's bottom-right corner sits at
   * (240, 320); 36 is BOTTOM | LEFT, putting the soldier and the girl at the same bottom-left
   * spot.
   */
  public final void drawPortraits(final Graphics aGraphics) {
    if (showPlayerPortrait) {
      Draw.drawImage(aGraphics, images[0], 240, 320, 40);
    }
    if (showSoldierPortrait) {
      Draw.drawImage(aGraphics, images[1], 0, 320, 36);
    }
    if (showGirlPortrait) {
      Draw.drawImage(aGraphics, images[2], 0, 320, 36);
    }
  }
  
  private void loadText() {
    GameConfig.log.print("Loading Text...");
    // Ids 4 and 14 have no file of their own; their variants are read through ids 20 to 25.
    switch (dialogueId) {
      case 0:case 1:case 2:case 3:case 5:case 6:case 7:
        text = GameUtil.readResourceText(new StringBuffer("dialogues/dialogue_a_").append(dialogueId).append(".bmt").toString());
        break;
      case 18:
        text = GameUtil.readResourceText("dialogues/dialogue_over.bmt");
        break;
      case 20:
        text = GameUtil.readResourceText("dialogues/dialogue_a_4_1.bmt");
        break;
      case 21:
        text = GameUtil.readResourceText("dialogues/dialogue_a_4_2.bmt");
        break;
      case 22:
        text = GameUtil.readResourceText("dialogues/dialogue_a_4_3.bmt");
        break;
      case 23:
        text = GameUtil.readResourceText("dialogues/dialogue_b_4_1.bmt");
        break;
      case 24:
        text = GameUtil.readResourceText("dialogues/dialogue_b_4_2.bmt");
        break;
      case 25:
        text = GameUtil.readResourceText("dialogues/dialogue_b_4_3.bmt");
        break;
      case 10:case 11:case 12:case 13:case 15:case 16:case 17:
        // Ids 10 to 17 map to the b files by subtracting 10, so id 12 reads dialogue_b_2.bmt.
        text = GameUtil.readResourceText(new StringBuffer("dialogues/dialogue_b_").append(dialogueId - 10).append(".bmt").toString());
        break;
      case 19:
          // Single page spoken by the girl
          text = "[0](girl)";
          // A promotion sentence, if any, comes before the unit sentence, and only the unit
          // sentences end in a newline, so the notice stays a single page.
          if (newUnitType != 0 || showPromotion) {
                if (showPromotion) {
                    // Rank promotion notice
                    switch (promotionLevel) {
                    case 1:
                        text += "恭喜您晋升为中尉。 可以支配人口15， 以及3种部队。 ";
                        break;
                    case 2:
                        text += "恭喜您晋升为上尉。 可以支配人口20， 以及3种部队。 ";
                        break;
                    case 3:
                        text += "恭喜您晋升为少校。 可以支配人口35， 以及4种部队。 ";
                        break;
                    case 4:
                        text += "恭喜您晋升为中校。 可以支配人口50， 以及4种部队。 ";
                        break;
                    case 5:
                        text += "恭喜您晋升为上校。 可以支配人口70， 以及4种部队。 ";
                        break;
                    case 6:
                        text += "恭喜您晋升为大校。 可以支配人口90， 以及5种部队。 ";
                        break;
                    case 7:
                        text += "恭喜您晋升为少将。 可以支配人口115， 以及5种部队。 ";
                        break;
                    case 8:
                        text += "恭喜您晋升为中将。 可以支配人口140， 以及5种部队。 ";
                        break;
                    case 9:
                        text += "恭喜您晋升为大将。 可以支配人口170， 以及6种部队。 ";
                        break;
                    }
                }
                
                switch (newUnitType) {
                    case 1:
                        text += "新单位：突击兵开启。 突击兵可以让被攻击的单位眩晕。 \n";
                        break;
                    case 2:
                        text += "新单位：坦克开启。 坦克可以高效的对付地面上的敌人。 \n";
                        break;
                    case 3:
                        text += "新单位：机枪兵开启。 机枪兵可以有效的地降低敌人的行进速度。 \n";
                        break;
                    case 4:
                        // With a nonzero stage4PointsCleared this case adds nothing; the newline below
                        // still closes the page.
                        if (PlayerState.stage4PointsCleared == 0) {
                            text += "新单位：导弹车开启。 导弹车是一种性价比极高的单位。 \n";
                        }
                        break;
                    case 5:
                        text += "新单位：防空炮开启。 防空炮应付空军的能力是无以伦比的。 \n";
                        break;
                    case 6:
                        text += "新单位：狙击手开启。 狙击手极高的攻击力和射程会让你爱不释手。 \n";
                        break;
                    case 7:
                        text += "新单位：激光炮了开启。 激光炮无视敌人护甲, 杀伤力非常优秀。 \n";
                        break;
                    case 8:
                        text += "新单位：洲际导弹开启。 它的攻击力和射程只能用恐怖来形容。 \n";
                        break;
                    default:
                        // do nothing
                        break;
                }
            }
          // A notice whose unit line added nothing still ends its one page.
          if (!text.endsWith("\n")) {
              text += "\n";
          }

    }
    // Each newline ends one page, so text with three newlines gives three pages; any text after
    // the last newline forms no page.
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '\n') {
        pageCount++;
      }
    }
    pageLines = new String[pageCount];
    pageContents = new String[pageCount];
    speakers = new String[pageCount];
    wrappedLines = new String[pageCount][];
    lineCounts = new int[pageCount];
    for (int i = 0; i < pageCount; i++) {
      if (i < pageLines.length) {
        // Pages are found by their "[i]" tag rather than by position, so the tags must run from 0
        // to pageCount - 1.
        pageLines[i] = GameUtil.substringBetween(text, new StringBuffer("[").append(i).append("]").toString(), "\n", 0);
      }
      if (i < pageContents.length) {
        pageContents[i] = GameUtil.substringBetween(pageLines[i], ")", "", 0);
      }
      if (i < speakers.length) {
        speakers[i] = GameUtil.substringBetween(pageLines[i], "(", ")", 0);
      }
      if (i < wrappedLines.length) {
        // Wrapped to a width of 182 pixels in GameConfig.font.
        wrappedLines[i] = GameUtil.wrapText(pageContents[i], GameConfig.font, 182);
      }
      if (i < lineCounts.length) {
        lineCounts[i] = wrappedLines[i].length;
      }
    }
    String speaker;
    // The first page's portraits are set here because nextPage handles only later pages; a speaker
    // other than the four names leaves all three flags at their default of false.
    if ((speaker = speakers[0]).equals("me")) {
      showPlayerPortrait = true;
      showSoldierPortrait = false;
      showGirlPortrait = false;
    }
    else if (speaker.equals("girl")) {
      showPlayerPortrait = false;
      showSoldierPortrait = false;
      showGirlPortrait = true;
    }
    else if (speaker.equals("soldier")) {
      showPlayerPortrait = false;
      showSoldierPortrait = true;
      showGirlPortrait = false;
    }
    else if (speaker.equals("empty")) {
      showPlayerPortrait = false;
      showSoldierPortrait = false;
      showGirlPortrait = false;
    }
    GameConfig.log.print("Text loaded");
    GameConfig.log.print(new StringBuffer("TotalPages : ").append(pageCount).toString());
  }
  
  /**
   * Drops the parsed text and the portrait images; drawText, drawPortraits, handleKey and
   * isPageEmpty read these, so none of them should be called afterwards.
   */
  public final void release() {
    pageLines = null;
    pageContents = null;
    speakers = null;
    wrappedLines = null;
    images = null;
  }
  
  /**
   * Each call on an empty-speaker page adds one idle tick, which autoAdvance compares with 9; a
   * page with a real speaker resets the count. The id 19 notice never counts as empty, so it waits
   * for a key.
   */
  public final boolean isPageEmpty() {
    if (dialogueId != 19) {
      if (speakers[currentPage].equals("empty")) {
        ++idleTicks;
        return true;
      }
      idleTicks = 0;
      return false;
    }
    return false;
  }
  
  /**
   * Turns the page once 9 or more idle ticks have built up; scrollOffset is left as it is.
   */
  public final void autoAdvance() {
    if (idleTicks >= 9) {
      idleTicks = 0;
      nextPage();
    }
  }
  
  /**
   * currentPage may step to pageCount, which marks the end. Portraits change only while a page
   * remains, and an unrecognised speaker keeps the previous page's portraits.
   */
  private void nextPage() {
    ++currentPage;
    if (currentPage < pageCount) {
      String speaker;
      if ((speaker = speakers[currentPage]).equals("me")) {
        showPlayerPortrait = true;
        showSoldierPortrait = false;
        showGirlPortrait = false;
      }
      else if (speaker.equals("girl")) {
        showPlayerPortrait = false;
        showSoldierPortrait = false;
        showGirlPortrait = true;
      }
      else if (speaker.equals("soldier")) {
        showPlayerPortrait = false;
        showSoldierPortrait = true;
        showGirlPortrait = false;
      }
      else if (speaker.equals("empty")) {
        showPlayerPortrait = false;
        showSoldierPortrait = false;
        showGirlPortrait = false;
      }
    }
  }
  
}
