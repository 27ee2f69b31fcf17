/*
 * Runs a step-by-step tutorial overlay driven by two counters: step selects the current page and
 * tick counts paint calls since that page began. paint draws the page for the current step
 * (panels, prompt text, blinking highlight frames and a pointer animation) and then increments
 * tick. handleKey checks the key against the current step's rule and calls advanceStep, which
 * moves to the next step and sets tick back to 0. Because tick only grows in paint, the screen
 * must be painted between key presses for input to be accepted, and each new step ignores keys
 * until it has been painted 25 times. Its only effect on the game world is unpausing it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TutorialScreen
{
    /**
     * Index of the current tutorial page, from 0 to 40; paint and handleKey both switch on it. It
     * changes only through advanceStep, and step 40 never calls that, so 40 is the final value.
     */
    private int step;
    /**
     * Number of paint calls since the current step began; advanceStep resets it to 0. paint uses
     * it to delay drawing and the pointer, to blink highlights and to drive the scrolling text,
     * and handleKey uses it to ignore early key presses.
     */
    private int tick;
    /**
     * Used only to unpause the game, never to pause it.
     */
    private GameWorld world;
    private Image pressFiveImage;
    /**
     * Sprite definition read from the resource path and bound to the image loaded just before it.
     */
    private SpriteData pressFiveSprite;
    /**
     * A single animation instance shared by every step, drawn at a different position per step
     * once tick passes 20 (30 for steps 38 to 40).
     */
    private AnimationPlayer pointerHint;

    public TutorialScreen(GameWorld world)
    {
        this.world = world;
        // The image must be loaded before the sprite, since the sprite data is built from it, and
        // the sprite before the player that plays it.
        pressFiveImage = GameUtil.loadImage("worldmap/five");
        pressFiveSprite = new SpriteData("/worldmap/press_five.sprite", pressFiveImage);
        pointerHint = new AnimationPlayer(pressFiveSprite);
        // Starts on the first page with a fresh count, so the first six paints draw nothing and
        // keys are ignored until tick reaches 25.
        step = 0;
        tick = 0;
    }

    // Returns false when the key should also be handled by the game itself.
    public final boolean handleKey(int keyCode)
    {
        // Stays true unless the current step both matches the key and lets the game see the same
        // press; only those steps set it to false.
        boolean consumed = true;

        // Key code -7 unpauses the world before any other check, so it works at every step and
        // even during the input delay below.
        if(keyCode == -7)
            world.setPaused(false);
        // Input delay: tick restarts at 0 on each step change, so keys are swallowed (true is
        // returned) until paint has run 25 times for this step. Example: after an advance, presses
        // arriving during paints 0 to 24 are dropped, and a press after the 25th paint is handled.
        if(tick < 25)
            return consumed;

        switch(step)
        {
        case 0: // '\0'
            // First page: key codes -5 and -6 and 53 (the '5' key, Canvas.KEY_NUM5) start the
            // tutorial, while -7 leaves the step unchanged and only unpauses.
            switch(keyCode)
            {
            case -5: // '\uFFFB'
            case -6: // '\uFFFA'
            case 53: // '5'
                advanceStep();
                break;

            case -7: // '\uFFF9'
                world.setPaused(false);
                break;
            }
            break;

        case 1: // '\001'
            // Most pages advance only on key -5 or '5'; consumed stays true, so the game does not
            // act on that press.
            if(keyCode != -5 && keyCode != 53)
                break;
            advanceStep();
            break;

        case 2: // '\002'
            if(keyCode != -5 && keyCode != 53)
                break;
            advanceStep();
            break;

        case 3: // '\003'
            if(keyCode != -5 && keyCode != 53)
                break;
            advanceStep();
            break;

        case 4: // '\004'
            if(keyCode != -5 && keyCode != 53)
                break;
            advanceStep();
            break;

        // Steps 5, 6, 8 and 28 advance on any key once the delay has passed, and still consume it.
        case 5: // '\005'
            advanceStep();
            break;

        case 6: // '\006'
            advanceStep();
            break;

        case 7: // '\007'
            // Steps that accept -5, -6 or '5' and clear consumed let the game handle the same
            // press that moves the tutorial on, so the game acts on the key while the next page is
            // shown.
            if(keyCode == -5 || keyCode == -6 || keyCode == 53)
            {
                advanceStep();
                consumed = false;
            }
            break;

        case 8: // '\b'
            advanceStep();
            break;

        case 9: // '\t'
            if(keyCode == -5 || keyCode == -6 || keyCode == 53)
            {
                advanceStep();
                consumed = false;
            }
            break;

        case 10: // '\n'
            if(keyCode != -5 && keyCode != 53)
                break;
            advanceStep();
            break;

        case 11: // '\013'
            if(keyCode == -5 || keyCode == -6 || keyCode == 53)
            {
                advanceStep();
                consumed = false;
            }
            break;

        case 12: // '\f'
            if(keyCode == -5 || keyCode == -6 || keyCode == 53)
            {
                advanceStep();
                consumed = false;
            }
            break;

        case 13: // '\r'
            if(keyCode == -5 || keyCode == -6 || keyCode == 53)
            {
                advanceStep();
                consumed = false;
            }
            break;

        case 14: // '\016'
            if(keyCode == -5 || keyCode == -6 || keyCode == 53)
            {
                advanceStep();
                consumed = false;
            }
            break;

        case 15: // '\017'
            if(keyCode != -5 && keyCode != 53)
                break;
            advanceStep();
            break;

        case 16: // '\020'
            if(keyCode != -5 && keyCode != 53)
                break;
            advanceStep();
            break;

        case 17: // '\021'
            // Key code 48 is the '0' key (Canvas.KEY_NUM0); only it advances this step, and the
            // press is passed on to the game.
            if(keyCode == 48)
            {
                advanceStep();
                consumed = false;
            }
            break;

        case 18: // '\022'
            if(keyCode != -5 && keyCode != 53)
                break;
            advanceStep();
            break;

        case 19: // '\023'
            if(keyCode != -5 && keyCode != 53)
                break;
            advanceStep();
            break;

        case 20: // '\024'
            if(keyCode != -5 && keyCode != 53)
                break;
            advanceStep();
            break;

        case 21: // '\025'
            if(keyCode != -5 && keyCode != 53)
                break;
            advanceStep();
            break;

        case 22: // '\026'
            if(keyCode != -5 && keyCode != 53)
                break;
            advanceStep();
            break;

        case 23: // '\027'
            if(keyCode != -5 && keyCode != 53)
                break;
            advanceStep();
            break;

        case 24: // '\030'
            if(keyCode != -5 && keyCode != 53)
                break;
            advanceStep();
            break;

        case 25: // '\031'
            if(keyCode != -5 && keyCode != 53)
                break;
            advanceStep();
            break;

        case 26: // '\032'
            if(keyCode != -5 && keyCode != 53)
                break;
            advanceStep();
            break;

        case 27: // '\033'
            // Here -7 takes the place of -6 in the accepted set; the press is still passed on to
            // the game.
            if(keyCode == -5 || keyCode == -7 || keyCode == 53)
            {
                advanceStep();
                consumed = false;
            }
            break;

        case 28: // '\034'
            advanceStep();
            break;

        case 29: // '\035'
            if(keyCode == -5 || keyCode == -7 || keyCode == 53)
            {
                advanceStep();
                consumed = false;
            }
            break;

        case 30: // '\036'
            if(keyCode != -5 && keyCode != 53)
                break;
            advanceStep();
            break;

        case 31: // '\037'
            // Advances only on -2 or the '8' key (56), passing the press on; any other key is
            // swallowed and the step keeps waiting.
            if(keyCode == -2 || keyCode == 56)
            {
                advanceStep();
                consumed = false;
            }
            break;

        case 32: // ' '
            if(keyCode != -5 && keyCode != 53)
                break;
            advanceStep();
            break;

        case 33: // '!'
            // Same pattern as step 31, with -4 or the '6' key (54).
            if(keyCode == -4 || keyCode == 54)
            {
                advanceStep();
                consumed = false;
            }
            break;

        case 34: // '"'
            if(keyCode != -5 && keyCode != 53)
                break;
            advanceStep();
            break;

        case 35: // '#'
            if(keyCode == -5 || keyCode == -6 || keyCode == 53)
            {
                advanceStep();
                consumed = false;
            }
            break;

        case 36: // '$'
            if(keyCode != -5 && keyCode != 53)
                break;
            advanceStep();
            break;

        case 37: // '%'
            if(keyCode != -5 && keyCode != 53)
                break;
            advanceStep();
            break;

        case 38: // '&'
            // Steps 38 to 40 extend the delay: keys are ignored until tick exceeds 35, that is
            // from the 36th paint of the step, on top of the general check against 25. Only -5 and
            // '5' act here; unlike step 0, -6 does nothing.
            if(tick <= 35)
                break;
            switch(keyCode)
            {
            case -5: // '\uFFFB'
            case 53: // '5'
                advanceStep();
                break;
            }
            break;

        case 39: // '\''
            if(tick <= 35)
                break;
            switch(keyCode)
            {
            case -5: // '\uFFFB'
            case 53: // '5'
                advanceStep();
                break;
            }
            break;

        case 40: // '('
            if(tick <= 35)
                break;
            switch(keyCode)
            {
            case -5: // '\uFFFB'
            case 53: // '5'
                // Final page: it never calls advanceStep, so step stays 40 and each later -5 or
                // '5' press just unpauses the world again.
                world.setPaused(false);
                break;
            }
            break;

        // Not reached: step starts at 0 and stops at 40.
        default:
            break;
        }
        // Returns true on every path except the pass-on steps when their key matches; steps that
        // advance on any key still return true.
        return consumed;
    }

    /**
     * Draws the current step's page and then counts the frame. Calling it once per frame is what
     * drives the input delay in handleKey, the blinking highlights and the text scrolling, since
     * all of them read tick.
     */
    public final void paint(Graphics graphics)
    {
        // For the first six paints of each step (tick 0 to 5) nothing is drawn, yet tick still
        // rises below, so each page appears after a short blank pause.
        if(tick > 5)
        {
            switch(step)
            {
            case 0: // '\0'
                // The centred pages (steps 0, 1, 15 and 40) pass 120,160 with a 200 by 100 size
                // and a last argument of 3, while the boxed pages pass a top-left corner and 20; 3
                // and 20 equal Graphics.HCENTER|VCENTER and Graphics.TOP|LEFT.
                GameCanvas.drawPanel(graphics, 120, 160, 200, 100, 3);
                Draw.drawText(graphics, "\u662F\u5426\u89C2\u770B\u6559\u7A0B\uFF1F", 120, 130, 0xffffff, 17);
                Draw.drawText(graphics, "\u662F", 64, 173, 0xffffff, 20);
                Draw.drawText(graphics, "\u5426", 160, 173, 0xffffff, 20);
                break;

            case 1: // '\001'
                GameCanvas.drawPanel(graphics, 120, 160, 200, 100, 3);
                // Subtracting half the font height lifts the single text line so it straddles y
                // 160; with a font height of 16, y becomes 160 - 8 = 152.
                Draw.drawText(graphics, "\u6B22\u8FCE\u6765\u5230\u90E8\u961F\u914D\u7F6E\u533A:", 120, 160 - (GameConfig.fontHeight >> 1), 0xffffff, 17);
                // The pointer is drawn only after tick 20, about 15 frames after the page appears
                // and shortly before tick 25, when keys start being accepted.
                if(tick > 20)
                    pointerHint.paintAndAdvance(graphics, 200, 190);
                break;

            case 2: // '\002'
                // The highlight is drawn before the panel, so where they overlap the panel covers
                // the frame; steps that draw the highlight last keep it on top.
                drawHighlight(graphics, 10, 42, 216, 39, tick);
                GameCanvas.drawPanel(graphics, 16, 105, 206, 179, 20);
                // In most steps the scrolling-text box is the panel inset by 10 pixels on each
                // side: here the panel 16,105,206,179 gives 26,115,186,159. Passing tick ties the
                // text to this step's frame count, which starts again at 0 on every step.
                GameCanvas.drawScrollingText(graphics, "\u4E0A\u65B9\u662F\u51FA\u6218\u5355\u4F4D\u533A,\u51FA\u6218\u5355\u4F4D\u9009\u62E9\u533A\u4E2D\u7684[\uFF1F]\u56FE\u6807\u4EE3\u8868\u5F85\u9009\u51FA\u6218\u5355\u4F4D\u3002", 26, 115, 186, 159, tick, 0xffffff);
                if(tick > 20)
                    pointerHint.paintAndAdvance(graphics, 207, 264);
                break;

            case 3: // '\003'
                drawHighlight(graphics, 103, 100, 128, 101, tick);
                GameCanvas.drawPanel(graphics, 10, 217, 218, 91, 20);
                GameCanvas.drawScrollingText(graphics, "\u4E0B\u65B9\u662F\u6B66\u5668\u4ED3\u5E93\u533A, \u8FD9\u91CC\u7684\u9501\u5934\u4EE3\u8868\u4F60\u8FD8\u65E0\u6CD5\u4F7F\u7528,\u9700\u8981\u7B49\u5230\u4EE5\u540E\u7684\u6218\u5F79\u4E2D\u5F00\u542F\u3002", 20, 227, 198, 71, tick, 0xffffff);
                if(tick > 20)
                    pointerHint.paintAndAdvance(graphics, 208, 288);
                break;

            case 4: // '\004'
                drawHighlight(graphics, 2, 209, 237, 88, tick);
                GameCanvas.drawPanel(graphics, 3, 77, 230, 129, 20);
                GameCanvas.drawScrollingText(graphics, "\u4E0B\u65B9\u662F\u8BF4\u660E\u6587\u672C. \u91CC\u9762\u4F1A\u63D0\u4F9B\u57FA\u672C\u7684\u4FE1\u606F", 13, 87, 210, 109, tick, 0xffffff);
                if(tick > 20)
                    pointerHint.paintAndAdvance(graphics, 213, 186);
                break;

            case 5: // '\005'
                drawHighlight(graphics, 10, 42, 214, 32, tick);
                GameCanvas.drawPanel(graphics, 10, 100, 215, 182, 20);
                GameCanvas.drawScrollingText(graphics, "\u51FA\u6218\u5355\u4F4D\u9009\u62E9\u533A\u4E2D\u7684[\uFF1F]\u56FE\u6807\u4EE3\u8868\u5F85\u9009\u51FA\u6218\u5355\u4F4D\u3002\u9501\u5934\u56FE\u6807\u4EE3\u8868\u5C1A\u672A\u5F00\u542F\u3002\u5F53\u4F60\u9009\u62E9\u5B8C\u51FA\u6218\u5355\u4F4D\u4EE5\u540E\u9009\u62E9\u5BF9\u53F7\u5C31\u53EF\u4EE5\u8FDB\u5165\u6218\u6597\u4E86\u3002", 20, 110, 195, 162, tick, 0xffffff);
                if(tick > 20)
                    pointerHint.paintAndAdvance(graphics, 205, 262);
                break;

            case 6: // '\006'
                GameCanvas.drawPanel(graphics, 10, 100, 215, 182, 20);
                GameCanvas.drawScrollingText(graphics, "\u5149\u6807\u5728\u51FA\u6218\u5355\u4F4D\u9009\u62E9\u533A\u7684[\uFF1F]\u56FE\u6807\u4E2D\u70B9\u51FB\u4E2D\u952E/5\u952E/\u5DE6\u8F6F\u952E\u53EF\u4EE5\u8BA9\u5149\u6807\u8FDB\u5165\u53EF\u652F\u914D\u5355\u4F4D\u4ED3\u5E93\u533A\u3002\u6211\u4EEC\u6765\u8BD5\u4E00\u4E0B", 20, 110, 195, 162, tick, 0xffffff);
                if(tick > 20)
                    pointerHint.paintAndAdvance(graphics, 199, 254);
                break;

            case 7: // '\007'
                // Steps 7, 11 and 14 draw only highlight frames and no panel, leaving the game
                // screen visible; they advance on keys that are also passed to the game.
                drawHighlight(graphics, 16, 223, 209, 61, tick);
                break;

            case 8: // '\b'
                GameCanvas.drawPanel(graphics, 14, 216, 210, 79, 20);
                GameCanvas.drawScrollingText(graphics, "\u5F88\u597D, \u6211\u4EEC\u6765\u9009\u4E00\u4E0B\u666E\u901A\u58EB\u5175\u3002", 24, 226, 190, 59, tick, 0xffffff);
                if(tick > 20)
                    pointerHint.paintAndAdvance(graphics, 204, 275);
                break;

            case 9: // '\t'
                GameCanvas.drawPanel(graphics, 14, 216, 210, 79, 20);
                GameCanvas.drawScrollingText(graphics, "\u73B0\u5728\u8BF7\u6309\"5\"\u952E(\u6216\u4E2D\u952E, \u5DE6\u8F6F\u952E)", 24, 226, 190, 59, tick, 0xffffff);
                if(tick > 20)
                    pointerHint.paintAndAdvance(graphics, 204, 275);
                // Drawn after the panel, so this highlight stays on top of it.
                drawHighlight(graphics, 102, 103, 34, 34, tick);
                break;

            case 10: // '\n'
                GameCanvas.drawPanel(graphics, 17, 91, 206, 206, 20);
                GameCanvas.drawScrollingText(graphics, "\u5F88\u597D, \u51FA\u6218\u5355\u4F4D\u7684\u7B2C\u4E00\u4E2A\u5355\u5143\u5DF2\u7ECF\u6709\u4E86\u666E\u901A\u58EB\u5175\u3002\u6211\u4EEC\u63A5\u4E0B\u6765\u53EF\u4EE5\u9009\u62E9\u4E00\u4E2A\u5BFC\u5F39\u5175", 27, 101, 186, 186, tick, 0xffffff);
                drawHighlight(graphics, 12, 44, 34, 34, tick);
                if(tick > 20)
                    pointerHint.paintAndAdvance(graphics, 203, 277);
                break;

            case 11: // '\013'
                drawHighlight(graphics, 163, 103, 34, 34, tick);
                drawHighlight(graphics, 16, 223, 216, 65, tick);
                break;

            case 12: // '\f'
                // Steps 12, 17 and 29 share the same small prompt box at 18,219,194,67, without
                // the pointer.
                GameCanvas.drawPanel(graphics, 18, 219, 194, 67, 20);
                GameCanvas.drawScrollingText(graphics, "\u73B0\u5728\u8BF7\u6309'5'\u952E", 28, 229, 174, 47, tick, 0xffffff);
                drawHighlight(graphics, 163, 103, 34, 34, tick);
                break;

            case 13: // '\r'
                GameCanvas.drawPanel(graphics, 16, 98, 204, 185, 20);
                GameCanvas.drawScrollingText(graphics, "\u73B0\u5728\u90E8\u961F\u5DF2\u7ECF\u914D\u7F6E\u5B8C\u6BD5\u4E86, \u5F53\u6240\u6709\u7684\u7A7A\u95F4\u7528\u6EE1\u540E\u5149\u6807\u4F1A\u505C\u5728\u5BF9\u53F7\u4E0A, \u6309'5'\u952E\u8FDB\u5165\u6218\u573A\u5427\u3002", 26, 108, 184, 165, tick, 0xffffff);
                drawHighlight(graphics, 193, 45, 34, 34, tick);
                if(tick > 20)
                    pointerHint.paintAndAdvance(graphics, 200, 263);
                break;

            case 14: // '\016'
                drawHighlight(graphics, 67, 169, 25, 25, tick);
                drawHighlight(graphics, 1, 298, 52, 20, tick);
                break;

            case 15: // '\017'
                // Step 15 reuses the centred single-line layout of step 1.
                GameCanvas.drawPanel(graphics, 120, 160, 200, 100, 3);
                Draw.drawText(graphics, "\u8FD9\u91CC\u5C31\u662F\u6218\u573A\u3002", 120, 160 - (GameConfig.fontHeight >> 1), 0xffffff, 17);
                if(tick > 20)
                    pointerHint.paintAndAdvance(graphics, 200, 190);
                break;

            case 16: // '\020'
                GameCanvas.drawPanel(graphics, 8, 73, 226, 183, 20);
                GameCanvas.drawScrollingText(graphics, "\u4F60\u53EF\u4EE5\u4F7F\u7528'0'\u952E\u6253\u5F00\u5C0F\u5730\u56FE, \u5C0F\u5730\u56FE\u53EF\u4EE5\u7528\u6765\u89C2\u5BDF\u654C\u4EBA\u7684\u4F4D\u7F6E\u6216\u67E5\u770B\u6218\u7565\u8865\u7ED9\u7269\u8D44\u7684\u7A7A\u6295\u5730\u70B9\u3002 \u6211\u4EEC\u8BD5\u4E00\u4E0B", 18, 83, 206, 163, tick, 0xffffff);
                if(tick > 20)
                    pointerHint.paintAndAdvance(graphics, 214, 236);
                drawHighlight(graphics, 0, 15, 90, 13, tick);
                break;

            case 17: // '\021'
                GameCanvas.drawPanel(graphics, 18, 219, 194, 67, 20);
                GameCanvas.drawScrollingText(graphics, "\u8BF7\u6309'0'\u952E", 28, 229, 174, 47, tick, 0xffffff);
                drawHighlight(graphics, 0, 15, 90, 15, tick);
                break;

            case 18: // '\022'
                GameCanvas.drawPanel(graphics, 8, 73, 226, 183, 20);
                GameCanvas.drawScrollingText(graphics, "\u5F88\u597D, \u6211\u4EEC\u6765\u770B\u770B\u5176\u4ED6\u4FE1\u606F\u680F\u3002", 18, 83, 206, 163, tick, 0xffffff);
                if(tick > 20)
                    pointerHint.paintAndAdvance(graphics, 214, 236);
                break;

            case 19: // '\023'
                GameCanvas.drawPanel(graphics, 8, 73, 226, 183, 20);
                GameCanvas.drawScrollingText(graphics, "\u5DE6\u4E0A\u89D2\u7684\u4FE1\u606F\u680F\u663E\u793A\u5DF2\u5E03\u7F6E\u7684\u4EBA\u53E3\u548C\u5F53\u524D\u53EF\u5E03\u7F6E\u7684\u6700\u5927\u4EBA\u53E3\u3002", 18, 83, 206, 163, tick, 0xffffff);
                if(tick > 20)
                    pointerHint.paintAndAdvance(graphics, 214, 236);
                drawHighlight(graphics, 19, 0, 47, 11, tick);
                break;

            case 20: // '\024'
                GameCanvas.drawPanel(graphics, 8, 73, 226, 183, 20);
                GameCanvas.drawScrollingText(graphics, "\u4EBA\u53E3\u53F3\u8FB9\u7684\u4FE1\u606F\u680F\u8868\u793A\u73B0\u5728\u53EF\u4EE5\u652F\u914D\u7684\u91D1\u94B1, \u91D1\u94B1\u53EF\u4EE5\u7531\u51FB\u6740\u602A\u7269\uFF0C\u8865\u7ED9\u7BB1\u7B49\u6E20\u9053\u83B7\u5F97\u3002", 18, 83, 206, 163, tick, 0xffffff);
                if(tick > 20)
                    pointerHint.paintAndAdvance(graphics, 214, 236);
                drawHighlight(graphics, 87, 0, 68, 13, tick);
                break;

            case 21: // '\025'
                GameCanvas.drawPanel(graphics, 31, 98, 180, 138, 20);
                GameCanvas.drawScrollingText(graphics, "\u53F3\u4E0A\u65B9\u7684\u56FE\u6807\u662F\u4F60\u7684\u80A9\u7AE0,\u6839\u636E\u4F60\u7684\u519B\u8854\u8FDB\u884C\u53D8\u5316\u3002", 41, 108, 160, 118, tick, 0xffffff);
                drawHighlight(graphics, 198, 0, 43, 18, tick);
                if(tick > 20)
                    pointerHint.paintAndAdvance(graphics, 201, 226);
                break;

            case 22: // '\026'
                GameCanvas.drawPanel(graphics, 31, 98, 180, 138, 20);
                GameCanvas.drawScrollingText(graphics, "\u65B9\u5F62\u95EA\u70C1\u6846\u5185\u7684\u6570\u5B57\u4E3A\u6B64\u5173\u5361\u602A\u7269\u7684\u6CE2\u6570\u548C\u5F53\u524D\u6CE2\u6570", 41, 108, 160, 118, tick, 0xffffff);
                drawHighlight(graphics, 59, 284, 36, 16, tick);
                if(tick > 20)
                    pointerHint.paintAndAdvance(graphics, 201, 226);
                break;

            case 23: // '\027'
                GameCanvas.drawPanel(graphics, 31, 98, 180, 138, 20);
                GameCanvas.drawScrollingText(graphics, "\u4E0B\u65B9\u7684\u8FD9\u4E00\u6570\u636E\u8868\u793A\u4F60\u7684\u751F\u547D\u503C\uFF0C\u5F53\u6709\u602A\u7269\u5230\u8FBE\u51FA\u53E3\u65F6\u4F1A\u6263\u9664\u4F60\u7684\u751F\u547D\u503C\u3002\u4E3A\u96F6\u65F6\u6E38\u620F\u7ED3\u675F\u3002", 41, 108, 160, 118, tick, 0xffffff);
                drawHighlight(graphics, 57, 300, 49, 17, tick);
                if(tick > 20)
                    pointerHint.paintAndAdvance(graphics, 201, 226);
                break;

            case 24: // '\030'
                GameCanvas.drawPanel(graphics, 31, 98, 180, 138, 20);
                GameCanvas.drawScrollingText(graphics, "\u751F\u547D\u503C\u53F3\u8FB9\u663E\u793A\u7684\u662F\u4F60\u7684\u529F\u52CB, \u5F53\u5230\u8FBE\u4E00\u5B9A\u6570\u503C\u65F6\u4F1A\u63D0\u5347\u4F60\u7684\u519B\u8854, \u529F\u52CB\u53EF\u4EE5\u901A\u8FC7\u51FB\u6740\u602A\u7269\u83B7\u5F97", 41, 108, 160, 118, tick, 0xffffff);
                drawHighlight(graphics, 111, 301, 70, 14, tick);
                if(tick > 20)
                    pointerHint.paintAndAdvance(graphics, 201, 226);
                break;

            case 25: // '\031'
                drawHighlight(graphics, 0, 15, 90, 90, tick);
                GameCanvas.drawPanel(graphics, 31, 98, 180, 138, 20);
                GameCanvas.drawScrollingText(graphics, "\u518D\u8FC7\u4E00\u6BB5\u65F6\u95F4\u602A\u7269\u4F1A\u4ECE\u5730\u56FE\u4E0A\u7D2B\u8272\u70B9\u4F4D\u7F6E\u51FA\u73B0\uFF0C\u51FA\u53E3\u5219\u662F\u84DD\u8272\u7684\u70B9\u3002\u4F60\u53EF\u4EE5\u5728\u5C0F\u5730\u56FE\u770B\u5230\u602A\u7269\u7684\u79FB\u52A8\u8DEF\u7EBF\u3002", 41, 108, 160, 118, tick, 0xffffff);
                if(tick > 20)
                    pointerHint.paintAndAdvance(graphics, 201, 226);
                break;

            case 26: // '\032'
                GameCanvas.drawPanel(graphics, 31, 98, 180, 138, 20);
                GameCanvas.drawScrollingText(graphics, "\u63A5\u4E0B\u6765\u6211\u6765\u6559\u4F60\u5982\u4F55\u5EFA\u9020\u81EA\u5DF1\u7684\u90E8\u961F\u3002 \u6309'5'\u952E\uFF0C \u4E2D\u95F4\u952E\u6216\u53F3\u8F6F\u4EF6\u53EF\u4EE5\u8FDB\u5165\u5EFA\u9020\u754C\u9762\u3002", 41, 108, 160, 118, tick, 0xffffff);
                if(tick > 20)
                    pointerHint.paintAndAdvance(graphics, 201, 226);
                break;

            case 27: // '\033'
                GameCanvas.drawPanel(graphics, 31, 98, 180, 138, 20);
                GameCanvas.drawScrollingText(graphics, "\u73B0\u5728\u6309 '5' \u952E\u3002", 41, 108, 160, 118, tick, 0xffffff);
                drawHighlight(graphics, 195, 300, 41, 32, tick);
                if(tick > 20)
                    pointerHint.paintAndAdvance(graphics, 201, 226);
                break;

            case 28: // '\034'
                // Step 28 also draws its highlight first, and its pointer at 132,297 falls inside
                // the lower right of its panel, which spans 6 to 152 across and 136 to 317 down.
                drawHighlight(graphics, 139, 74, 74, 111, tick);
                GameCanvas.drawPanel(graphics, 6, 136, 146, 181, 20);
                GameCanvas.drawScrollingText(graphics, "\u73B0\u5728\u6211\u4EEC\u53EF\u4EE5\u770B\u5230\u5728\u90E8\u961F\u914D\u7F6E\u533A\u5DF2\u7ECF\u914D\u7F6E\u597D\u7684\u90E8\u961F\uFF0C \u6309\u65B9\u5411\u952E\u53EF\u4EE5\u9009\u62E9\u4F60\u60F3\u8981\u5EFA\u9020\u7684\u90E8\u961F\u3002 \u6211\u4EEC\u5148\u6765\u5EFA\u9020\u4E00\u4E2A\u666E\u901A\u58EB\u5175\u3002", 16, 146, 126, 161, tick, 0xffffff);
                if(tick > 20)
                    pointerHint.paintAndAdvance(graphics, 132, 297);
                break;

            case 29: // '\035'
                GameCanvas.drawPanel(graphics, 18, 219, 194, 67, 20);
                GameCanvas.drawScrollingText(graphics, "\u73B0\u5728\u8BF7\u6309'5'\u952E", 28, 229, 174, 47, tick, 0xffffff);
                drawHighlight(graphics, 139, 74, 42, 42, tick);
                break;

            case 30: // '\036'
                GameCanvas.drawPanel(graphics, 2, 194, 236, 123, 20);
                GameCanvas.drawScrollingText(graphics, "\u73B0\u5728\u4F60\u53EF\u4EE5\u5C06\u8FD9\u4E2A\u58EB\u5175\u5B89\u653E\u5728\u9002\u5F53\u7684\u4F4D\u7F6E\uFF0C\u5355\u4F4D\u4E0D\u80FD\u5EFA\u9020\u5728\u6CB3\u91CC\uFF0C\u8BF7\u5C06\u5B83\u79FB\u52A8\u5230\u5CB8\u4E0A\u3002", 12, 204, 216, 103, tick, 0xffffff);
                if(tick > 20)
                    pointerHint.paintAndAdvance(graphics, 218, 297);
                break;

            case 31: // '\037'
                // Steps 31, 33 and 35 show a short prompt in a small panel without the pointer;
                // the keys that finish them are checked in handleKey.
                GameCanvas.drawPanel(graphics, 36, 215, 164, 55, 20);
                GameCanvas.drawScrollingText(graphics, "\u8BF7\u6309'8'", 46, 225, 144, 35, tick, 0xffffff);
                break;

            case 32: // ' '
                GameCanvas.drawPanel(graphics, 44, 123, 152, 157, 20);
                GameCanvas.drawScrollingText(graphics, "\u4F46\u662F\u8FD9\u4E2A\u4F4D\u7F6E\u592A\u8FC7\u9760\u8FD1\u51FA\u53E3\uFF0C\u6211\u4EEC\u5411\u53F3\u79FB\u52A8\u4E00\u683C\u3002", 54, 133, 132, 137, tick, 0xffffff);
                if(tick > 20)
                    pointerHint.paintAndAdvance(graphics, 176, 250);
                break;

            case 33: // '!'
                GameCanvas.drawPanel(graphics, 36, 215, 164, 55, 20);
                GameCanvas.drawScrollingText(graphics, "\u8BF7\u6309'6'", 46, 225, 144, 35, tick, 0xffffff);
                break;

            case 34: // '"'
                GameCanvas.drawPanel(graphics, 44, 123, 152, 157, 20);
                GameCanvas.drawScrollingText(graphics, "\u8FD9\u4E2A\u4F4D\u7F6E\u6BD4\u8F83\u5408\u7406\uFF0C\u5C31\u5728\u8FD9\u91CC\u5EFA\u9020\u5427\u3002", 54, 133, 132, 137, tick, 0xffffff);
                if(tick > 20)
                    pointerHint.paintAndAdvance(graphics, 176, 260);
                break;

            case 35: // '#'
                GameCanvas.drawPanel(graphics, 36, 215, 164, 55, 20);
                GameCanvas.drawScrollingText(graphics, "\u8BF7\u6309'5'", 46, 225, 144, 35, tick, 0xffffff);
                break;

            case 36: // '$'
                GameCanvas.drawPanel(graphics, 8, 137, 223, 122, 20);
                GameCanvas.drawScrollingText(graphics, "\u8FD9\u6837\uFF0C \u4E00\u4E2A\u666E\u901A\u58EB\u5175\u5C31\u8FDB\u5165\u5EFA\u9020\u72B6\u6001\u4E86\uFF0C\u5EFA\u9020\u90E8\u961F\u9700\u8981\u6D88\u8017\u8D44\u91D1\uFF0C \u5E76\u6D88\u8017\u4E00\u5B9A\u7684\u65F6\u95F4\u3002", 18, 147, 203, 102, tick, 0xffffff);
                if(tick > 20)
                    pointerHint.paintAndAdvance(graphics, 211, 239);
                break;

            case 37: // '%'
                GameCanvas.drawPanel(graphics, 8, 137, 223, 122, 20);
                GameCanvas.drawScrollingText(graphics, "\u628A\u5149\u6807\u79FB\u52A8\u5230\u5DF2\u65B9\u5355\u4F4D\u4E0A\u70B9\u51FB5\u952E\u6216\u4E2D\u952E\uFF0C\u4F1A\u51FA\u73B0\u5355\u4F4D\u5904\u7406\u9762\u677F\u3002\u53EF\u4EE5\u8FDB\u884C\u5347\u7EA7\u64CD\u4F5C\uFF0C\u8BA9\u5355\u4F4D\u83B7\u5F97\u66F4\u9AD8\u7684\u6027\u80FD\uFF0C\u4E5F\u53EF\u4EE5\u51FA\u552E\u56DE\u7B3C\u8D44\u91D1\u3002\u4E5F\u6709\u67E5\u770B\u5F53\u524D\u5355\u4F4D\u72B6\u6001\u529F\u80FD\u3002", 18, 147, 195, 102, tick, 0xffffff);
                if(tick > 20)
                    pointerHint.paintAndAdvance(graphics, 211, 239);
                break;

            case 38: // '&'
                GameCanvas.drawPanel(graphics, 8, 137, 223, 122, 20);
                GameCanvas.drawScrollingText(graphics, "\u654C\u4EBA\u5FEB\u6765\u4E86\uFF0C\u57FA\u672C\u64CD\u4F5C\u5230\u6B64\u4E3A\u6B62\u3002 \u5982\u679C\u4F60\u5728\u6E38\u620F\u4E2D\u8FD8\u9700\u8981\u5E2E\u52A9\uFF0C\u8BF7\u67E5\u770B\u5DE6\u952E\u83DC\u5355\u91CC\u7684'\u5E2E\u52A9'\u4E00\u680F\u3002", 18, 147, 203, 102, tick, 0xffffff);
                // Steps 38 to 40 show the pointer only after tick 30, in step with handleKey,
                // which for these steps waits until tick exceeds 35.
                if(tick > 30)
                    pointerHint.paintAndAdvance(graphics, 211, 239);
                break;

            case 39: // '\''
                GameCanvas.drawPanel(graphics, 8, 137, 223, 122, 20);
                GameCanvas.drawScrollingText(graphics, "\u4F60\u8FD8\u9700\u8981\u8865\u5145\u81EA\u5DF1\u7684\u90E8\u961F,\u8D76\u7D27\u5728\u5E03\u7F6E\u4E00\u4E2A\u69B4\u5F39\u5175\u5427\u3002", 18, 147, 203, 102, tick, 0xffffff);
                if(tick > 30)
                    pointerHint.paintAndAdvance(graphics, 211, 239);
                break;

            case 40: // '('
                GameCanvas.drawPanel(graphics, 120, 160, 200, 100, 3);
                Draw.drawText(graphics, "\u5F00\u59CB\u6218\u6597\u5427!", 120, 160 - (GameConfig.fontHeight >> 1), 0xffffff, 17);
                if(tick > 30)
                    pointerHint.paintAndAdvance(graphics, 210, 200);
                break;
            }
        }
        // Counted on every call, including the blank ones, so each threshold is measured in paint
        // calls; advanceStep resets it.
        tick++;
    }

    private void advanceStep()
    {
        // Both fields change together, so the new page starts blank, ignores keys for 25 paints
        // and starts its blink and scroll timing again. Only handleKey calls this.
        step++;
        tick = 0;
    }

    // Draws a three-pixel frame that blinks between cyan and red.
    private static void drawHighlight(Graphics graphics, int x, int y, int width, int height, int tick)
    {
        // Cyan (0x00FFFF) only when tick is a multiple of 4 and red otherwise, so the frame shows
        // cyan on one paint in four: ticks 0, 4 and 8 are cyan, ticks 1 to 3 red.
        if(tick % 4 == 0)
        {
            Draw.drawRect(graphics, x, y, width, height, 0xffff);
            // The three outlines nest outward by one pixel per side; for 102,103,34,34 they are
            // 102,103,34,34, then 101,102,36,36, then 100,101,38,38. The frame reaches two pixels
            // past the given box, so boxes at x or y 0, as in steps 16, 19 and 20, put their outer
            // lines at negative coordinates.
            Draw.drawRect(graphics, x - 1, y - 1, width + 2, height + 2, 0xffff);
            Draw.drawRect(graphics, x - 2, y - 2, width + 4, height + 4, 0xffff);
        } else
        {
            Draw.drawRect(graphics, x, y, width, height, 0xff0000);
            Draw.drawRect(graphics, x - 1, y - 1, width + 2, height + 2, 0xff0000);
            Draw.drawRect(graphics, x - 2, y - 2, width + 4, height + 4, 0xff0000);
        }
    }
}
