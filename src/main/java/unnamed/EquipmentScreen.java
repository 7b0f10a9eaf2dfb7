/*
 * Runs the equipment menu for one party member. It draws the member's stats, six equipment slots,
 * a scrolling list of candidate items and a two-option action menu. A four-state mode field drives
 * it: 0 picks a member, 1 moves over the slot grid, 2 browses candidates, 3 shows the action menu.
 * Key input (onKey) and touch input (handleClick) change mode, selection and list position, then
 * call updateView, which rebuilds tooltip, itemLabel and previewStats for the new state. paint
 * reads that state plus live hero data from MainCanvas every frame. update scrolls the tooltip,
 * and releaseImages frees what the constructor loaded.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class EquipmentScreen {
	private Sprite topSprite;
	/**
	 * One sprite shared by every layer in paint and by updateView. Its animations double as a
	 * layout table: getX(n), getY(n), getWidth(n) and getHeight(n) give the boxes that stats,
	 * slots, bars and list cells are placed in. Each use therefore sets the animation, frame and
	 * position it needs first, because the previous use left them changed.
	 */
	private Sprite bottomSprite;
	/**
	 * Index into MainCanvas.partyIndices, not into heroes directly. The wrapping in onKey and the
	 * partySize checks in handleClick keep it in 0..partySize-1.
	 */
	private int selectedIndex;   // 当前选中的队伍成员
	private DigitFont slashFont;
	private DigitFont bigFont;
	private DigitFont bonusFont;
	private DigitFont penaltyFont;
	private DigitFont percentFont;
	/**
	 * Transitions: 0 and 1 move into each other; 1 enters 2 for an empty slot or 3 for a filled
	 * one; 2 and 3 return to 1.
	 */
	private int mode;            // 0: 角色选择, 1: 装备栏, 2: 装备列表, 3: 装备操作
	private ScrollingText tooltip;
	/**
	 * Column 0-2 of the 3x2 slot grid. The cell index gridColumn + gridRow * 3 runs 0-5, is used
	 * directly as the equipment slot number, and plus 12 picks the slot's box in animation 37.
	 */
	private int gridColumn;
	/**
	 * Row 0 or 1 of the slot grid; onKey moves between the rows but never wraps them.
	 */
	private int gridRow;
	/**
	 * Frame of the selection cursor. It is shared by the grid cursor in mode 1 and the list cursor
	 * in mode 2, so switching modes keeps the animation phase.
	 */
	private int cursorFrame;
	/**
	 * Frame of animation 38, advanced once per paint while mode is 2.
	 */
	private int listAnimFrame;
	private Label itemLabel;
	/**
	 * Candidate items from inventory.getItemsByFlags for the current slot and the hero's class
	 * mask. Column 0 of each row holds the Item. A null result means nothing fits, and the list
	 * mode is not entered.
	 */
	private Object[][] itemList;
	/**
	 * Index of the first item shown in the six visible list cells.
	 */
	private int listOffset;
	/**
	 * Visible cell 0-5 of the cursor. The selected item is itemList[listOffset + listIndex], and
	 * it may lie past the end of a short list, which every reader guards against.
	 */
	private int listIndex;
	/**
	 * Highlighted action-menu option. paint also uses it directly as the frame of animation 53.
	 */
	private int equipMode;       // 0: 更换装备, 1: 卸下装备
	/**
	 * Stats the hero would have with the highlighted candidate equipped. updateView sets it only
	 * in mode 2 when the selection is inside the list and nulls it in every other case.
	 */
	private int[] previewStats; // 预览装备后的属性
	/**
	 * Only ever set to true here, so once the member view is left it stays requested for this
	 * instance.
	 */
	private boolean exitRequested;
	/**
	 * Bounds of the action menu as last drawn. paint writes these in mode 3 and handleClick reads
	 * them, so menu touches depend on a paint having run after mode became 3.
	 */
	private int touchX = 0;      // 装备操作菜单的触摸区域
	private int touchY = 0;
	private int touchWidth = 0;
	private int touchHeight = 0;

	/**
	 * Builds five digit fonts, each from a character set and a cell size in pixels, and the two
	 * sprites. The 6 px cell width of the small fonts is what the x-offset arithmetic in paint
	 * multiplies by. MainCanvas.heroes and partyIndices must already be filled in, because
	 * updateView reads hero 0 of the party here.
	 */
	public EquipmentScreen() {
		// 初始化数字字体 format: "0123456789/"
		this.slashFont = new DigitFont("0123456789/".toCharArray(), 6, 7,
				"/" + MainCanvas.toHex(33554444) + ".png");
		// 初始化大号数字字体 format: "0123456789"
		this.bigFont = new DigitFont("0123456789".toCharArray(), 12, 14,
				"/" + MainCanvas.toHex(33554452) + ".png");
		// 初始化属性增加数字字体 format: "0123456789%+×"
		this.bonusFont = new DigitFont("0123456789%+×".toCharArray(), 6, 8,
				"/" + MainCanvas.toHex(301989892) + ".png");
		// 初始化属性减少数字字体 format: "0123456789%-"
		this.penaltyFont = new DigitFont("0123456789%-".toCharArray(), 6, 8,
				"/" + MainCanvas.toHex(301989891) + ".png");
		// 初始化通用数字字体 format: "0123456789%"
		this.percentFont = new DigitFont("0123456789%".toCharArray(), 6, 8,
				"/" + MainCanvas.toHex(301989889) + ".png");
		// 初始化顶部精灵
		this.topSprite = new Sprite(
				MainCanvas.loadSprite("/" + MainCanvas.toHex(16777234) + ".sprite"),
							 MainCanvas.loadImage("/" + MainCanvas.toHex(33554454) + ".png"));
		// 初始化底部精灵
		this.bottomSprite = new Sprite(
				MainCanvas.loadSprite("/" + MainCanvas.toHex(16777224) + ".sprite"),
							 MainCanvas.loadImage("/" + MainCanvas.toHex(33554451) + ".png"));
		// Must come after bottomSprite exists, since mode 0 places the tooltip in box 9 of
		// animation 36. mode and selectedIndex are still 0 here, so this shows the first member's
		// label.
		updateView();
		// Paired with MainCanvas.releaseMenuSprites in releaseImages.
		MainCanvas.loadMenuSprites();
	}

	/**
	 * Draws back to front, so later layers cover earlier ones. The order is: backgrounds, stat
	 * values, slot icons, grid cursor, member portraits, clipped bars, numbers, list, label,
	 * tooltip, action menu, buttons. Besides drawing, it advances cursorFrame and listAnimFrame
	 * and records the action-menu bounds, so it is not free of side effects.
	 */
	public final void paint(Graphics g) {
		// 设置底部精灵
		bottomSprite.setAnimation(4, true);
		bottomSprite.setPosition(0, 0);
		bottomSprite.paint(g);

		// 设置顶部精灵
		topSprite.setAnimation(5, true);
		topSprite.paint(g);

		// 设置底部精灵为序列36
		bottomSprite.setAnimation(36, true);

		// 绘制装备属性背景框
		g.setColor(0x0A3241);
		// Boxes 0, 8 and 10 of animation 36 are filled with a solid colour first, and the
		// animation 36 frame is then painted over them.
		g.fillRect(bottomSprite.getX(0), bottomSprite.getY(0),
				  bottomSprite.getWidth(0), bottomSprite.getHeight(0));
		g.fillRect(bottomSprite.getX(8), bottomSprite.getY(8),
				  bottomSprite.getWidth(8), bottomSprite.getHeight(8));
		g.fillRect(bottomSprite.getX(10), bottomSprite.getY(10),
				  bottomSprite.getWidth(10), bottomSprite.getHeight(10));

		// 绘制装备属性背景
		bottomSprite.paint(g);

		// 设置底部精灵为装备序列
		bottomSprite.setAnimation(37, true);
		// Animation 37 is painted once as a layer. Its boxes 0-11 then position the twelve stat
		// values, and boxes 12-17 position the six slot icons.
		bottomSprite.paint(g);

		// 初始化装备属性数组 (12个属性)
		int[] equipStats = new int[12];

		// 填充装备属性数据
		// 索引0-2: 攻击、仙攻、防御
		equipStats[0] = (MainCanvas.heroes[MainCanvas.partyIndices[selectedIndex]]).calcAttack();
		equipStats[1] = (MainCanvas.heroes[MainCanvas.partyIndices[selectedIndex]]).calcMagic();
		equipStats[2] = (MainCanvas.heroes[MainCanvas.partyIndices[selectedIndex]]).calcArmor();

		// 索引3: 速 (基础速度 * 速度加成 / 100)
		equipStats[3] = (MainCanvas.heroes[MainCanvas.partyIndices[selectedIndex]]).getSpeed()
				* (MainCanvas.heroes[MainCanvas.partyIndices[selectedIndex]]).getSpeedMul() / 100;

		// 索引4-6: 暴击、闪避、幸运
		equipStats[4] = (MainCanvas.heroes[MainCanvas.partyIndices[selectedIndex]]).getCritChance();
		equipStats[5] = (MainCanvas.heroes[MainCanvas.partyIndices[selectedIndex]]).getEvasion();
		equipStats[6] = (MainCanvas.heroes[MainCanvas.partyIndices[selectedIndex]]).getLuck();

		// 索引7-11: 五种抗性属性
		equipStats[7] = (MainCanvas.heroes[MainCanvas.partyIndices[selectedIndex]]).getThunderResist();
		// The order of indices 0-11 here must stay identical to previewStats in updateView,
		// because the loop below compares the two arrays element by element.
		equipStats[8] = (MainCanvas.heroes[MainCanvas.partyIndices[selectedIndex]]).getWindResist();
		equipStats[9] = (MainCanvas.heroes[MainCanvas.partyIndices[selectedIndex]]).getWaterResist();
		equipStats[10] = (MainCanvas.heroes[MainCanvas.partyIndices[selectedIndex]]).getFireResist();
		equipStats[11] = (MainCanvas.heroes[MainCanvas.partyIndices[selectedIndex]]).getEarthResist();

		// 遍历所有装备属性并显示
		for (int i = 0; i < equipStats.length; i++) {
			// 设置底部精灵为装备序列，位置归零
			bottomSprite.setAnimation(37, true);
			// Box i of animation 37 is read at position 0,0 on every pass. Indices 0-3 print plain
			// numbers and 4-11 add a percent sign. When a preview exists, the difference is drawn
			// after the current value. For equipStats[4] = 45 the value text "45%" has 3
			// characters, so a gain starts at getX(4) + 6 * (3 + 1) + 2 = getX(4) + 26 and a loss
			// at getX(4) + 24. Equal values draw no difference.
			bottomSprite.setPosition(0, 0);

			// 如果存在预览属性值
			if (previewStats != null) {
				// 如果预览值比当前值大（增加）
				if (previewStats[i] > equipStats[i]) {
					// 显示加成数字（以+号前缀）
					this.bonusFont.drawString(
						g,
						"+" + (previewStats[i] - equipStats[i])
							+ (i < 4 ? "" : "%"),  // 前4个是数值，后面的是百分比
						bottomSprite.getX(i)
							+ 6 * (("" + equipStats[i]
									+ (i < 4 ? "" : "%")).length() + 1) + 2,  // 计算X位置（当前数值宽度+空格）
						bottomSprite.getY(i) + 2,  // Y位置
						0, 0
					);
				}
				// 如果预览值比当前值小（减少）
				else if (previewStats[i] < equipStats[i]) {
					// 显示减成数字（以-号前缀）
					this.penaltyFont.drawString(
						g,
						"-" + (equipStats[i] - previewStats[i])
							+ (i < 4 ? "" : "%"),  // 前4个是数值，后面的是百分比
						bottomSprite.getX(i)
							+ 6 * (("" + equipStats[i]
									+ (i < 4 ? "" : "%")).length() + 1),  // 计算X位置（当前数值宽度+空格）
						bottomSprite.getY(i) + 2,  // Y位置
						0, 0
					);
				}

				// 显示属性具体数值
				this.percentFont.drawString(
					g,
					equipStats[i] + (i < 4 ? "" : "%"),  // 数值或百分比
					bottomSprite.getX(i),  // X位置
					bottomSprite.getY(i) + 2,  // Y位置（+2为垂直对齐偏移）
					0, 0
				);
			} else {
				// 如果没有预览值，直接显示数值
				this.percentFont.drawString(
						g,
						equipStats[i] + (i < 4 ? "" : "%"),
						bottomSprite.getX(i),
						bottomSprite.getY(i) + 2,
						0, 0
				);
			}
		}

		// 重新设置底部精灵为状态显示序列
		bottomSprite.setAnimation(37, true);
		// Box 12 + slot holds slot 0-5. Empty slots (null) are skipped, and icons are inset 3 px
		// into the box.
		bottomSprite.setPosition(0, 0);

		// 绘制现有装备（6个装备槽位）
		for (int equipSlot = 0; equipSlot < 6; equipSlot++) {
			// 如果该槽位有装备
			if ((MainCanvas.heroes[MainCanvas.partyIndices[selectedIndex]]).getEquipment(equipSlot) != null) {
				// 绘制装备物品，位置偏移(3, 3)
				(MainCanvas.heroes[MainCanvas.partyIndices[selectedIndex]]).getEquipment(equipSlot).drawIcon(
					g,
					bottomSprite.getX(equipSlot + 12) + 3,  // 装备X位置 + 3像素偏移
					bottomSprite.getY(equipSlot + 12) + 3   // 装备Y位置 + 3像素偏移
				);
			}
		}

		// 如果当前状态是装备栏模式 (mode == 1)
		if (this.mode == 1) {
			// 设置底部精灵为装备序列
			bottomSprite.setAnimation(37, true);
			// Example: column 1, row 1 gives cell 4, so the cursor is placed at box 16, raised 2
			// px.
			bottomSprite.setPosition(0, 0);

			// 设置选中装备框的位置
			bottomSprite.setPosition(
					bottomSprite.getX(gridColumn + gridRow * 3 + 12),
					bottomSprite.getY(gridColumn + gridRow * 3 + 12) - 2
			);

			// 设置底部精灵为选中框序列
			bottomSprite.setAnimation(30, true);
			// The animation frame lives in cursorFrame. Each paint sets it, advances it and stores
			// it back, so the cursor animates across frames. The same pattern drives listAnimFrame.
			bottomSprite.setFrame(cursorFrame);

			// 推进选中框动画
			bottomSprite.nextFrame();
			cursorFrame = bottomSprite.getFrame();

			// 绘制选中框
			bottomSprite.paint(g);
		}

		// 绘制队伍中的所有成员头像框
		for (int i = 0; i < MainCanvas.partySize; i++) {
			// 设置为队伍成员精灵序列
			bottomSprite.setAnimation(MainCanvas.partyIndices[i], true);

			// 如果是当前选中的成员
			if (selectedIndex == i) {
				// 如果处于角色选择模式，显示帧1；否则显示帧2
				if (this.mode == 0) {
					// The selected member shows frame 1 while members are being chosen and frame 2
					// once a deeper mode is open. The animation number is the hero index itself,
					// and portraits sit side by side at i * width.
					bottomSprite.setFrame(1);
				} else {
					bottomSprite.setFrame(2);
				}
			} else {
				// 非选中成员显示未选中帧
				bottomSprite.setFrame(0);
			}

			// 设置成员头像框位置
			bottomSprite.setPosition(
					i * bottomSprite.getWidth(),
					0
			);

			// 绘制成员头像框
			bottomSprite.paint(g);
		}

		// 保存当前裁剪区域设置
		int clipX = g.getClipX();
		// The bars below narrow the clip to show only a fraction of each fill. Saving the clip
		// here and restoring it after the loop keeps later layers from being cut off.
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();

		// 绘制三条状态条：HP、MP、SP
		for (int i = 0; i < 3; i++) {
			// 设置HP/MP/SP框架精灵序列
			bottomSprite.setPosition(0, 0);
			// Bar i uses box i + 1 of animation 36 as its frame, with the first bar 1 px lower,
			// and fill animation i + 8. The loop covers HP, MP and Qi.
			bottomSprite.setAnimation(36, true);

			// 计算各条状态条的位置和y偏移量（第一条+1）
			bottomSprite.setPosition(
					bottomSprite.getX(i + 1),
					bottomSprite.getY(i + 1) + (i == 0 ? 1 : 0)
			);

			// 设置状态条填充部分精灵序列
			bottomSprite.setAnimation(i + 8, true);

			// 根据不同状态条类型设置裁剪区域
			switch (i) {
			// Visible fill width = width * current / max, multiplied before dividing so small
			// ratios are not lost to integer division. Example: width 60, HP 45 of 90 gives 60 *
			// 45 / 90 = 30 px. The max values must be above zero or the division throws.
			case 0:  // HP状态条
				// 根据当前HP/最大HP比例计算裁剪宽度
				g.setClip(
						bottomSprite.getX(),
						bottomSprite.getY(),
						bottomSprite.getWidth() *
								(MainCanvas.heroes[MainCanvas.partyIndices[selectedIndex]]).getHp()
								/
						(MainCanvas.heroes[MainCanvas.partyIndices[selectedIndex]]).getMaxHp(),
						bottomSprite.getHeight()
				);
				break;
			case 1:  // MP状态条
				// 根据当前MP/最大MP比例计算裁剪宽度
				g.setClip(
						bottomSprite.getX(),
						bottomSprite.getY(),
						bottomSprite.getWidth() *
								(MainCanvas.heroes[MainCanvas.partyIndices[selectedIndex]]).getMp()
								/
						(MainCanvas.heroes[MainCanvas.partyIndices[selectedIndex]]).getMaxMp(),
						bottomSprite.getHeight()
				);
				break;
			case 2:  // SP状态条
				// 根据当前SP/最大SP比例计算裁剪宽度
				g.setClip(
						bottomSprite.getX(),
						bottomSprite.getY(),
						bottomSprite.getWidth() *
								(MainCanvas.heroes[MainCanvas.partyIndices[selectedIndex]]).getQi()
								/
						(MainCanvas.heroes[MainCanvas.partyIndices[selectedIndex]]).getMaxQi(),
						bottomSprite.getHeight()
				);
				break;
			case 3:  // 经验状态条
				// 根据当前经验/最大经验比例计算裁剪宽度
				g.setClip(
						bottomSprite.getX(),
						bottomSprite.getY(),
						bottomSprite.getWidth() *
								(MainCanvas.heroes[MainCanvas.partyIndices[selectedIndex]]).getExp()
								/
						(MainCanvas.heroes[MainCanvas.partyIndices[selectedIndex]]).getNextExp(),
						bottomSprite.getHeight()
				);
				break;
			default:
				break;
			}

			// 绘制状态条
			bottomSprite.paint(g);
		}

		// 恢复裁剪区域设置
		g.setClip(clipX, clipY, clipWidth, clipHeight);

		// 设置底部精灵位置归零
		bottomSprite.setPosition(0, 0);
		// Boxes 4-7 of animation 36 hold the level and the three current/max texts. The level is
		// centred: bigFont cells are 12 px, so half a string of n digits is 6 * n, and level 15
		// starts 12 px left of the box centre. The HP text is right-aligned as 6 px per character.
		bottomSprite.setAnimation(36, true);

		// 绘制等级数字（居中显示）
		this.bigFont.drawString(
				g,
				(MainCanvas.heroes[MainCanvas.partyIndices[selectedIndex]]).getLevel() + "",  // 等级转字符串
				(bottomSprite.getX(4) + bottomSprite.getWidth(4) / 2
						- 6 * (((MainCanvas.heroes[MainCanvas.partyIndices[selectedIndex]]).getLevel()) + "").length()), // 居中计算
				bottomSprite.getY(4) + bottomSprite.getHeight(4) - 14,  // Y位置
				0, 0
		);

		// 绘制HP/MP/SP数值（右对齐）
		this.slashFont.drawString(
				g,
				(MainCanvas.heroes[MainCanvas.partyIndices[selectedIndex]]).getHp() +
				"/" + (MainCanvas.heroes[MainCanvas.partyIndices[selectedIndex]]).getMaxHp(),
				(bottomSprite.getX(5) + bottomSprite.getWidth(5)
						- 6 * ((((MainCanvas.heroes[MainCanvas.partyIndices[selectedIndex]]).getHp())
								+ "/" + ((MainCanvas.heroes[MainCanvas.partyIndices[selectedIndex]]).getMaxHp())).length())), // 右对齐计算
				bottomSprite.getY(5), 0, 0
		);

		// Same right-alignment as the HP text. "35/120" has 6 characters, so it starts 36 px left
		// of the right edge of box 6.
		this.slashFont.drawString(
				g,
				MainCanvas.heroes[MainCanvas.partyIndices[selectedIndex]].getMp() +
				"/" + MainCanvas.heroes[MainCanvas.partyIndices[selectedIndex]].getMaxMp(),
				bottomSprite.getX(6) + bottomSprite.getWidth(6)
						- 6 * (((MainCanvas.heroes[MainCanvas.partyIndices[selectedIndex]].getMp())
								+ "/" + (MainCanvas.heroes[MainCanvas.partyIndices[selectedIndex]].getMaxMp())).length()), // 右对齐
				bottomSprite.getY(6), 0, 0
		);

		this.slashFont.drawString(
				g,
				MainCanvas.heroes[MainCanvas.partyIndices[selectedIndex]].getQi() +
				"/" + (MainCanvas.heroes[MainCanvas.partyIndices[selectedIndex]].getMaxQi()),
				bottomSprite.getX(7) + bottomSprite.getWidth(7)
						- 6 * ((((MainCanvas.heroes[MainCanvas.partyIndices[selectedIndex]].getQi())
								+ "/" + ((MainCanvas.heroes[MainCanvas.partyIndices[selectedIndex]])
										.getMaxQi()))).length()), // 右对齐
				bottomSprite.getY(7), 0, 0
		);

		// 设置装备格子精灵序列
		bottomSprite.setAnimation(52, true);
		// The frame of animation 52 follows the selected cell 0-5, so this layer changes with the
		// grid selection.
		bottomSprite.setFrame(gridColumn + gridRow * 3);
		bottomSprite.setPosition(0, 0);
		bottomSprite.paint(g);

		// 如果当前是物品列表显示模式
		if (mode == 2) {
			// Frame 0 of animation 52 supplies the six list cell boxes, the same frame updateView
			// uses to place the item label. Icons are drawn for rows listOffset to listOffset + 5,
			// stopping at the end of itemList.
			bottomSprite.setFrame(0);

			// 绘制物品列表中的物品（最多6个）
			for (int i = 0; i < 6 && listOffset + i < itemList.length; i++) {
				((Item) itemList[listOffset + i][0]).drawIcon(
						g,
						bottomSprite.getX(i) + 3,
						bottomSprite.getY(i) + 3
				);
			}

			// 设置列表选中框位置
			bottomSprite.setFrame(0);
			// The list cursor sits over cell listIndex, raised 2 px as in the grid, and continues
			// from the shared cursorFrame.
			bottomSprite.setPosition(
					bottomSprite.getX(listIndex),
					bottomSprite.getY(listIndex) - 2
			);

			// 设置列表选中框精灵序列
			bottomSprite.setAnimation(30, true);
			bottomSprite.setFrame(cursorFrame);
			bottomSprite.nextFrame();
			cursorFrame = bottomSprite.getFrame();
			bottomSprite.paint(g);

			// 绘制列表的附加动画
			bottomSprite.setPosition(0, 0);
			// Advances the list layer's own frame counter, independent of the cursor.
			bottomSprite.setAnimation(38, true);
			bottomSprite.setFrame(listAnimFrame);
			bottomSprite.nextFrame();
			listAnimFrame = bottomSprite.getFrame();
			bottomSprite.paint(g);
		}

		// 绘制物品标签
		if (this.itemLabel != null) {
			// The label and tooltip are drawn above the stat and list layers but below the action
			// menu and the buttons.
			this.itemLabel.paint(g);
		}

		// 绘制提示文字
		if (this.tooltip != null) {
			this.tooltip.paint(g);
		}

		// 如果当前处于装备操作模式
		if (mode == 3) {
			// 设置位置计算触摸区域
			bottomSprite.setPosition(0, 0);
			// The action menu is anchored at the bottom-right corner of the selected slot's box.
			// handleClick splits the recorded bounds into an upper half for equipMode 0 and a
			// lower half for equipMode 1.
			bottomSprite.setAnimation(37, true);

			// 计算触摸区域坐标
			touchX = bottomSprite.getX(gridColumn + gridRow * 3 + 12)
					+ bottomSprite.getWidth(gridColumn + gridRow * 3 + 12);
			touchY = bottomSprite.getY(gridColumn + gridRow * 3 + 12)
					+ bottomSprite.getHeight(gridColumn + gridRow * 3 + 12);

			// 设置操作菜单精灵位置
			bottomSprite.setPosition(
					bottomSprite.getX(gridColumn + gridRow * 3 + 12)
							+ bottomSprite.getWidth(gridColumn + gridRow * 3 + 12),
					bottomSprite.getY(gridColumn + gridRow * 3 + 12)
							+ bottomSprite.getHeight(gridColumn + gridRow * 3 + 12)
			);

			// 设置操作菜单精灵序列并记录触摸区域尺寸
			bottomSprite.setAnimation(53, true);
			// Size of animation 53, captured before setFrame changes the frame.
			touchWidth = bottomSprite.getWidth();
			touchHeight = bottomSprite.getHeight();

			// 根据当前装备模式设置精灵帧
			bottomSprite.setFrame(equipMode);
			bottomSprite.paint(g);
		}

		// 绘制控制按钮
		bottomSprite.setAnimation(13, true);
		// Two button layers at y 320, at x 0 and x 240, drawn in every mode.
		bottomSprite.setPosition(0, 320);
		bottomSprite.paint(g);

		bottomSprite.setAnimation(12, true);
		bottomSprite.setPosition(240, 320);
		bottomSprite.paint(g);
	}

	/**
	 * Rebuilds tooltip, itemLabel and previewStats from mode, selectedIndex, the grid cell and the
	 * list position. Every input path calls it after changing any of those, because paint only
	 * reads the results. Case 0 replaces the tooltip but leaves itemLabel alone, so callers that
	 * switch to mode 0 clear the label themselves.
	 */
	private void updateView() {
		switch (mode) {
		case 0:  // 角色选择模式
			this.previewStats = null;
			this.bottomSprite.setPosition(0, 0);
			// Box 9 of animation 36 is the tooltip area used by every mode.
			this.bottomSprite.setAnimation(36, true);
			// 显示角色描述
			this.tooltip = new ScrollingText(
					(MainCanvas.heroes[MainCanvas.partyIndices[this.selectedIndex]]).getLabel(),
					0xFFFFFF,  // 白色文字
					this.bottomSprite.getX(9),
					this.bottomSprite.getY(9),
					this.bottomSprite.getWidth(9),
					this.bottomSprite.getHeight(9)
			);
			break;

		case 1:  // 装备栏浏览模式
			// Mode 1 never shows differences, even when it is re-entered from the list.
			this.previewStats = null;
			// 检查当前选中格子是否有装备
			if ((MainCanvas.heroes[MainCanvas.partyIndices[this.selectedIndex]]).getEquipment(
					this.gridColumn + this.gridRow * 3) != null) {
				this.bottomSprite.setPosition(0, 0);
				this.bottomSprite.setAnimation(36, true);

				// 显示装备名称
				this.tooltip = new ScrollingText(
						(MainCanvas.heroes[MainCanvas.partyIndices[this.selectedIndex]])
								.getEquipment(this.gridColumn + this.gridRow * 3).getName(),
						0xFFFFFF,  // 白色文字
						this.bottomSprite.getX(9),
						this.bottomSprite.getY(9),
						this.bottomSprite.getWidth(9),
						this.bottomSprite.getHeight(9)
				);

				// 显示装备描述
				this.tooltip.addLine(
						(MainCanvas.heroes[MainCanvas.partyIndices[this.selectedIndex]])
								.getEquipment(this.gridColumn + this.gridRow * 3).getDescription(),
						0xFFCC42
				);

				// 创建装备标签
				this.bottomSprite.setAnimation(37, true);
				// The label hangs off the bottom-right corner of the selected slot's box in
				// animation 37.
				this.itemLabel = new Label(
						(MainCanvas.heroes[MainCanvas.partyIndices[this.selectedIndex]])
								.getEquipment(this.gridColumn + this.gridRow * 3).getLabel(),
						this.bottomSprite.getX(this.gridColumn + this.gridRow * 3 + 12)
								+ this.bottomSprite.getWidth(this.gridColumn + this.gridRow * 3 + 12),
						this.bottomSprite.getY(this.gridColumn + this.gridRow * 3 + 12)
								+ this.bottomSprite.getHeight(this.gridColumn + this.gridRow * 3 + 12)
				);
			} else {
				// An empty slot shows neither tooltip nor label.
				this.itemLabel = null;
				this.tooltip = null;
			}
			break;

		case 2:  // 装备选择列表模式
			// Guards against a cursor past the end of a short list. With 3 items and listIndex 4,
			// the else branch clears the tooltip and label instead.
			if (this.listIndex + this.listOffset < this.itemList.length) {
				this.bottomSprite.setPosition(0, 0);
				this.bottomSprite.setAnimation(36, true);

				// 显示物品名称
				this.tooltip = new ScrollingText(
						((Item) this.itemList[this.listIndex + this.listOffset][0]).getName(),
						0xFFFFFF,  // 白色文字
						this.bottomSprite.getX(9),
						this.bottomSprite.getY(9),
						this.bottomSprite.getWidth(9),
						this.bottomSprite.getHeight(9)
				);

				// 显示物品描述
				this.tooltip.addLine(
						((Item) this.itemList[this.listIndex + this.listOffset][0]).getDescription(),
						0xFFCC42
				);

				// 切换到装备格子序列
				this.bottomSprite.setAnimation(52, true);
				// Same frame-0 cell boxes that paint uses for the list icons.
				this.bottomSprite.setFrame(0);

				// 创建物品标签
				this.itemLabel = new Label(
						((Item) this.itemList[this.listIndex + this.listOffset][0]).getLabel(),
						this.bottomSprite.getX(this.listIndex)
								+ this.bottomSprite.getWidth(this.listIndex),
						this.bottomSprite.getY(this.listIndex)
								- this.bottomSprite.getHeight(this.listIndex)
				);

				// 调整标签位置
				if (this.listIndex > 2) {
					// Cells 3-5 put the label's right edge on the cell's right edge, and cells 0-2
					// put its left edge on the cell's left edge. Either way it sits directly above
					// the cell. Example: cell x 150, width 22, label width 60 gives label x 112.
					// This overrides the position given to the constructor.
					this.itemLabel.setPosition(
							this.bottomSprite.getX(this.listIndex)
									+ this.bottomSprite.getWidth(this.listIndex)
									- this.itemLabel.width,
							this.bottomSprite.getY(this.listIndex)
									- this.itemLabel.height
					);
				} else {
					this.itemLabel.setPosition(
							this.bottomSprite.getX(this.listIndex),
							this.bottomSprite.getY(this.listIndex)
									- this.itemLabel.height
					);
				}

				// 计算装备属性变化
				int[] previewStats = new int[12];
				// The preview equips the candidate on the real hero with the flag false, reads the
				// stats, then puts back whatever the slot held. It unequips if the slot was empty
				// and re-equips the saved item otherwise. The saved item must be taken before the
				// trial equip, and the stats must be read between the two calls.
				Item currentItem = (MainCanvas.heroes[MainCanvas.partyIndices[this.selectedIndex]])
						.getEquipment(this.gridColumn + this.gridRow * 3);

				// 临时装备物品以获取属性
				(MainCanvas.heroes[MainCanvas.partyIndices[this.selectedIndex]]).equip(
						(Item) this.itemList[this.listIndex + this.listOffset][0], false);

				// 收集属性值
				previewStats[0] = (MainCanvas.heroes[MainCanvas.partyIndices[this.selectedIndex]]).calcAttack();
				previewStats[1] = (MainCanvas.heroes[MainCanvas.partyIndices[this.selectedIndex]]).calcMagic();
				previewStats[2] = (MainCanvas.heroes[MainCanvas.partyIndices[this.selectedIndex]]).calcArmor();
				// Same truncating speed formula as paint, so equal gear gives equal values and no
				// difference is drawn.
				previewStats[3] = (MainCanvas.heroes[MainCanvas.partyIndices[this.selectedIndex]]).getSpeed()
						* (MainCanvas.heroes[MainCanvas.partyIndices[this.selectedIndex]]).getSpeedMul() / 100;
				previewStats[4] = (MainCanvas.heroes[MainCanvas.partyIndices[this.selectedIndex]]).getCritChance();
				previewStats[5] = (MainCanvas.heroes[MainCanvas.partyIndices[this.selectedIndex]]).getEvasion();
				previewStats[6] = (MainCanvas.heroes[MainCanvas.partyIndices[this.selectedIndex]]).getLuck();
				previewStats[7] = (MainCanvas.heroes[MainCanvas.partyIndices[this.selectedIndex]]).getThunderResist();
				previewStats[8] = (MainCanvas.heroes[MainCanvas.partyIndices[this.selectedIndex]]).getWindResist();
				previewStats[9] = (MainCanvas.heroes[MainCanvas.partyIndices[this.selectedIndex]]).getWaterResist();
				previewStats[10] = (MainCanvas.heroes[MainCanvas.partyIndices[this.selectedIndex]]).getFireResist();
				previewStats[11] = (MainCanvas.heroes[MainCanvas.partyIndices[this.selectedIndex]]).getEarthResist();

				// paint() compares the previewed stats with the live stats to draw the +/-
				// differences.
				this.previewStats = previewStats;

				// 恢复原装备状态
				if (currentItem == null) {
					(MainCanvas.heroes[MainCanvas.partyIndices[this.selectedIndex]]).unequip(
							this.gridColumn + this.gridRow * 3, false);
				} else {
					(MainCanvas.heroes[MainCanvas.partyIndices[this.selectedIndex]]).equip(currentItem, false);
				}
				break;
			} else {
				this.itemLabel = null;
				this.tooltip = null;
			}
			// 列表为空时继续执行下一分支，清除预览属性
		case 3:  // 装备操作模式
			// Mode 3 shows no differences; the menu is drawn over the plain stats.
			this.previewStats = null;
			break;
		default:
			break;
		}
	}

	/**
	 * Advances the tooltip's scrolling once per call and does nothing when no tooltip is shown.
	 */
	public final void update() {
		if (this.tooltip != null) {
			this.tooltip.scroll();
		}
	}

	public final boolean isExitRequested() {
		return this.exitRequested;
	}

	/**
	 * Handles one key press for the current mode. Every change to selection, list position or mode
	 * is followed by updateView, except in mode 3. There up and down only change equipMode, which
	 * paint reads directly. keyCode -7 sets exitRequested in mode 0 and steps back one level in
	 * the other modes.
	 */
	public final void onKey(int keyCode) {
		switch (mode) {
		case 0:  // 角色选择模式
			// 返回键
			if (keyCode == -7) {
				exitRequested = true;
			}
			// 确认键/下键：进入装备栏
			else if (keyCode == -6 || keyCode == -2 || keyCode == Canvas.KEY_NUM8) {
				mode = 1;
				updateView();
			}
			// 右移动
			else if (keyCode == -4 || keyCode == Canvas.KEY_NUM6) {
				// 循环选择角色
				if (selectedIndex < MainCanvas.partySize - 1) {
					// Wraps: with partySize 3, moving right from index 2 returns to 0.
					selectedIndex++;
				} else {
					selectedIndex = 0;
				}
				updateView();
			}
			// 左移动
			else if (keyCode == -3 || keyCode == Canvas.KEY_NUM4) {
				// 循环选择角色
				if (selectedIndex > 0) {
					selectedIndex--;
				} else {
					// Wraps the other way: moving left from 0 lands on partySize - 1.
					selectedIndex = MainCanvas.partySize - 1;
				}
				updateView();
			}
			break;

		case 1:  // 装备栏浏览模式
			// 返回角色选择
			if (keyCode == -7) {
				// The label is cleared here because updateView's mode 0 case only replaces the
				// tooltip.
				mode = 0;
				itemLabel = null;
				tooltip = null;
				updateView();
			}
			// 上键
			else if (keyCode == -1 || keyCode == Canvas.KEY_NUM2) {
				// 处理格子移动逻辑（2x3网格）
				if (gridRow == 1) {
					// Up from row 1 moves to row 0. Up from row 0 leaves the grid and returns to
					// member selection.
					gridRow = 0;
					updateView();
				} else {
					// 退出装备栏模式
					mode = 0;
					itemLabel = null;
					tooltip = null;
					updateView();
				}
			}
			// 下键
			else if (keyCode == Canvas.KEY_NUM8 || keyCode == -2) {
				// Down only moves from row 0 to row 1; in row 1 it is ignored.
				if (gridRow == 0) {
					gridRow = 1;
					updateView();
				}
			}
			// 左移动
			else if (keyCode == -3 || keyCode == Canvas.KEY_NUM4) {
				// Columns wrap: left from 0 goes to 2, and right from 2 goes to 0.
				if (gridColumn > 0) {
					gridColumn--;
					updateView();
				} else {
					gridColumn = 2;
					updateView();
				}
			}
			// 右移动
			else if (keyCode == -4 || keyCode == Canvas.KEY_NUM6) {
				if (gridColumn < 2) {
					gridColumn++;
					updateView();
				} else {
					gridColumn = 0;
					updateView();
				}
			}
			// 执行键（5键/中键）
			else if (keyCode == Canvas.KEY_NUM5 || keyCode == -5 || keyCode == -6) {

					// slot is the equipment slot 0..5 that corresponds to the grid cell.
					int slot = 0;
					// The cell index maps to the same slot number 0-5; any other value leaves slot
					// 0.
					switch (gridColumn + gridRow * 3)
					{
						case 0:
							slot = 0;
							break;
						case 1:
							slot = 1;
							break;
						case 2:
							slot = 2;
							break;
						case 3:
							slot = 3;
							break;
						case 4:
							slot = 4;
							break;
						case 5:
							slot = 5;
							break;
						default:
							break;
					}

					// An empty slot goes straight to the candidate list. A filled slot opens the
					// action menu with the first option highlighted, without calling updateView,
					// so the slot's tooltip and label stay on screen. A null list shows a message
					// and mode stays 1.
					if ((MainCanvas.heroes[MainCanvas.partyIndices[this.selectedIndex]]).getEquipment(slot)
							== null) {
						itemList = MainCanvas.inventory
								.getItemsByFlags(slot,
										(MainCanvas.heroes[MainCanvas.partyIndices[this.selectedIndex]])
												.getClassMask());
						if (itemList == null) {
							MainCanvas.showMessage("无可用装备");
							return;
						}
						// A new list always opens at its first item.
						listOffset = 0;
						listIndex = 0;
						mode = 2;  // 切换到装备选择列表模式
						updateView();
					} else {
						equipMode = 0;
						mode = 3;  // 切换到装备操作模式
					}
			}
			break;

		case 2:  // 装备选择列表模式
			// 返回装备栏
			if (keyCode == -7) {
				// Leaving the list rebuilds the mode 1 view, which also drops the preview.
				mode = 1;
				updateView();
			}
			// 右移动（循环滚动列表）
			else if (keyCode == -4 || keyCode == Canvas.KEY_NUM6) {
				// 循环列表滚动
				if (listIndex < 5) {
					// Right first moves the cursor across the six cells, then scrolls, then wraps
					// to the start. With 8 items: index 5 at offset 0, then offsets 1 and 2; at
					// offset 2, 2 + 5 = 7 is not below 7, so it wraps to 0,0. With 3 items the
					// cursor can reach cells past the end before wrapping.
					listIndex++;
					updateView();
				} else if (listOffset + listIndex < itemList.length - 1) {
					listOffset++;
					updateView();
				} else {
					listOffset = 0;
					listIndex = 0;
					updateView();
				}
			}
			// 左移动（滚动列表）
			else if (keyCode == -3 || keyCode == Canvas.KEY_NUM4) {
				// 列表上移
				if (listIndex > 0) {
					listIndex--;
					updateView();
				} else if (listOffset > 0) {
					listOffset--;
					updateView();
				} else {
					// Left from the very first position jumps to cell 5 with offset length - 6,
					// clamped at 0. With 8 items that gives offset 2 and item 7. With 3 items it
					// gives offset 0 and cell 5, past the end, where updateView clears the
					// tooltip.
					listIndex = 5;
					listOffset = itemList.length - 1 - listIndex;
					if (listOffset < 0) {
						listOffset = 0;
					}
					updateView();
				}
			}
			// 执行键（5键/中键）
			else if (keyCode == Canvas.KEY_NUM5 || keyCode == -5 || keyCode == -6) {
				// 选择并装备物品
				if (listOffset + listIndex < itemList.length) {
					(MainCanvas.heroes[MainCanvas.partyIndices[this.selectedIndex]]).equip(
							(Item) this.itemList[this.listOffset + this.listIndex][0], true);
					// Equipping is skipped when the cursor is past the end. Afterwards mode 1
					// shows the slot with the newly equipped item.
					mode = 1;
					this.updateView();
				}
			}
			break;

		case 3:  // 装备操作模式
			// 中键（更换/卸下装备）
			if (keyCode == -5 || keyCode == Canvas.KEY_NUM5 || keyCode == -6) {
				int slot = 0;
				switch (gridColumn + gridRow * 3)
				{
					case 0:
						slot = 0;
						break;
					case 1:
						slot = 1;
						break;
					case 2:
						slot = 2;
						break;
					case 3:
						slot = 3;
						break;
					case 4:
						slot = 4;
						break;
					case 5:
						slot = 5;
						break;
					default:
						break;
				}
				// 装备操作
				if (equipMode == 0) {
					// The first option opens the candidate list just as an empty slot does. If
					// nothing fits, it falls back to mode 1 before showing the message.
					itemList = MainCanvas.inventory.getItemsByFlags(slot,
							(MainCanvas.heroes[MainCanvas.partyIndices[selectedIndex]]).getClassMask());
					if (itemList == null) {
						mode = 1;
						MainCanvas.showMessage("无可用装备");
						return;
					}
					listOffset = 0;
					listIndex = 0;
					mode = 2;
					updateView();
				} else {
					// Removing an item is allowed only while freeSlots() is above 0. Otherwise
					// only the message is shown and the mode stays 3.
					if (MainCanvas.inventory.freeSlots() <= 0) {
						MainCanvas.showMessage("背包已满");
					} else {
						(MainCanvas.heroes[MainCanvas.partyIndices[selectedIndex]]).unequip(slot, true);
						// updateView then rebuilds the slot's tooltip and label from whatever the
						// slot now holds.
						mode = 1;
						updateView();
					}
				}
			}
			// 返回装备栏
			else if (keyCode == -7) {
				mode = 1;
				updateView();
			}
			// 上移动
			else if (keyCode == Canvas.KEY_NUM2 || keyCode == -1) {
				// Up and down only move the highlight between the two options.
				equipMode = 0;
			}
			// 下移动
			else if (keyCode == Canvas.KEY_NUM8 || keyCode == -2) {
				equipMode = 1;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Performs the same open-slot step as the select key in mode 1, for touch input. handleClick
	 * calls updateView again after it returns, which rebuilds the view for whichever mode results.
	 */
	private void openSelectedSlot() {
		int slot = 0;
		switch (gridColumn + gridRow * 3)
		{
			case 0:
				slot = 0;
				break;
			case 1:
				slot = 1;
				break;
			case 2:
				slot = 2;
				break;
			case 3:
				slot = 3;
				break;
			case 4:
				slot = 4;
				break;
			case 5:
				slot = 5;
				break;
			default:
				break;
		}

		if ((MainCanvas.heroes[MainCanvas.partyIndices[this.selectedIndex]]).getEquipment(slot)
				== null) {
			itemList = MainCanvas.inventory
					.getItemsByFlags(slot,
							(MainCanvas.heroes[MainCanvas.partyIndices[this.selectedIndex]])
									.getClassMask());
			if (itemList == null) {
				MainCanvas.showMessage("无可用装备");
				return;
			}
			listOffset = 0;
			listIndex = 0;
			mode = 2;  // 切换到装备选择列表模式
			updateView();
		} else {
			equipMode = 0;
			mode = 3;  // 切换到装备操作模式
		}
	}

	/**
	 * Handles one touch. A tap on a portrait first resets to mode 0 for that member in any mode.
	 * Portrait boxes are 58 px wide at x 5, 63, 121 and 179, and each one past the first requires
	 * a larger partySize. The same touch then goes through the mode switch, so a portrait tap is
	 * matched again in case 0. Inside a mode, touches mirror the keys: most options need one tap
	 * to select and a second to confirm.
	 */
	public final void handleClick() {
		// 角色选择（之后仍按当前模式继续处理）
		if (MainCanvas.touchDown && MainCanvas.hitTest(5, 5, 58, 24)) {
			if (selectedIndex != 0) {
				selectedIndex = 0;
			}
			mode = 0;
			itemLabel = null;
			tooltip = null;
			updateView();
		} else if (MainCanvas.partySize > 1 && MainCanvas.touchDown && MainCanvas.hitTest(63, 5, 58, 24)) {
			if (selectedIndex != 1) {
				selectedIndex = 1;
			}
			mode = 0;
			itemLabel = null;
			tooltip = null;
			updateView();
		} else if (MainCanvas.partySize > 2 && MainCanvas.touchDown && MainCanvas.hitTest(121, 5, 58, 24)) {
			if (selectedIndex != 2) {
				selectedIndex = 2;
			}
			mode = 0;
			itemLabel = null;
			tooltip = null;
			updateView();
		} else if (MainCanvas.partySize > 3 && MainCanvas.touchDown && MainCanvas.hitTest(179, 5, 58, 24)) {
			if (selectedIndex != 3) {
				selectedIndex = 3;
			}
			mode = 0;
			itemLabel = null;
			tooltip = null;
			updateView();
		}

		switch (mode) {
		case 0:  // 角色选择模式

			// 返回按钮
			if (MainCanvas.touchDown && MainCanvas.hitTest(205, 300, 35, 20)) {
				// The box at 205,300 (35x20) steps back in every mode; in mode 0 it requests exit.
				exitRequested = true;
				return;
			}

			// 角色选择
			if (MainCanvas.touchDown && MainCanvas.hitTest(5, 5, 58, 24)) {
				if (selectedIndex != 0) {
					selectedIndex = 0;
				}
				updateView();
				return;
			}

			if (MainCanvas.partySize > 1 && MainCanvas.touchDown && MainCanvas.hitTest(63, 5, 58, 24)) {
				if (selectedIndex != 1) {
					selectedIndex = 1;
				}
				updateView();
				return;
			}

			if (MainCanvas.partySize > 2 && MainCanvas.touchDown && MainCanvas.hitTest(121, 5, 58, 24)) {
				if (selectedIndex != 2) {
					selectedIndex = 2;
				}
				updateView();
				return;
			}

			if (MainCanvas.partySize > 3 && MainCanvas.touchDown && MainCanvas.hitTest(179, 5, 58, 24)) {
				if (selectedIndex != 3) {
					selectedIndex = 3;
				}
				updateView();
				return;
			}

			// 进入装备栏模式
			if (MainCanvas.touchDown && MainCanvas.hitTest(8, 37, 98, 79)) {
				// This area spans all six slot cells, so any tap on the grid enters mode 1 without
				// selecting a cell; the next tap then hits a cell.
				mode = 1;
				updateView();
			}
			break;

		case 1:  // 装备栏模式

			// 返回按钮（返回角色选择）
			if (MainCanvas.touchDown && MainCanvas.hitTest(205, 300, 35, 20)) {
				mode = 0;
				itemLabel = null;
				tooltip = null;
				updateView();
				return;
			}

			// 格子选择
			if (MainCanvas.touchDown && MainCanvas.hitTest(13, 47, 22, 22)) {
				if (gridColumn == 0 && gridRow == 0) {
					openSelectedSlot();
				} else {
					gridColumn = 0;
					gridRow = 0;
				}
				updateView();
				return;
			}

			if (MainCanvas.touchDown && MainCanvas.hitTest(45, 38, 22, 22)) {
				if (gridColumn == 1 && gridRow == 0) {
					openSelectedSlot();
				} else {
					gridColumn = 1;
					gridRow = 0;
				}
				updateView();
				return;
			}

			if (MainCanvas.touchDown && MainCanvas.hitTest(79, 49, 22, 22)) {
				if (gridColumn == 2 && gridRow == 0) {
					openSelectedSlot();
				} else {
					gridColumn = 2;
					gridRow = 0;
				}
				updateView();
				return;
			}

			if (MainCanvas.touchDown && MainCanvas.hitTest(77, 80, 22, 22)) {
				if (gridColumn == 2 && gridRow == 1) {
					openSelectedSlot();
				} else {
					gridColumn = 2;
					gridRow = 1;
				}
				updateView();
				return;
			}

			if (MainCanvas.touchDown && MainCanvas.hitTest(46, 91, 22, 22)) {
				if (gridColumn == 1 && gridRow == 1) {
					openSelectedSlot();
				} else {
					gridColumn = 1;
					gridRow = 1;
				}
				updateView();
				return;
			}

			if (MainCanvas.touchDown && MainCanvas.hitTest(12, 82, 22, 22)) {
				if (gridColumn == 0 && gridRow == 1) {
					openSelectedSlot();
				} else {
					gridColumn = 0;
					gridRow = 1;
				}
				updateView();
				return;
			}
			break;

		case 2:  // 装备选择列表模式
			// 返回按钮（返回装备栏）
			if (MainCanvas.touchDown && MainCanvas.hitTest(205, 300, 35, 20)) {
				mode = 1;
				updateView();
			}
			// 左箭头
			else if (MainCanvas.touchDown && MainCanvas.hitTest(2, 126, 18, 34)) {
				// The arrow boxes repeat the left and right key logic, wrapping included.
				if (listIndex > 0) {
					listIndex--;
					updateView();
				} else if (listOffset > 0) {
					listOffset--;
					updateView();
				} else {
					listIndex = 5;
					listOffset = itemList.length - 1 - listIndex;
					if (listOffset < 0) {
						listOffset = 0;
					}
					updateView();
				}
			}
			// 右箭头
			else if (MainCanvas.touchDown && MainCanvas.hitTest(221, 126, 18, 34)) {
				if (listIndex < 5) {
					listIndex++;
					updateView();
				} else if (listOffset + listIndex < itemList.length - 1) {
					listOffset++;
					updateView();
				} else {
					listOffset = 0;
					listIndex = 0;
					updateView();
				}
			}

			// The arrow handling does not return, so the same touch is also tested against the
			// item cells below. -1 means no cell was hit.
			int column = -1;

			// 选择物品
			if (MainCanvas.touchDown) {
				column = MainCanvas.findTouchedColumn(23, 131, 23, 22, 33, 0, 6);
			}

			if (column == -1) {
				return;
			}

			// A second tap on the highlighted cell equips its item, provided it lies inside the
			// list. A tap on another cell only moves the cursor there, even past the end of a
			// short list.
			if (column == listIndex) {
				if (listOffset + listIndex < itemList.length) {
					(MainCanvas.heroes[MainCanvas.partyIndices[selectedIndex]]).equip(
							(Item) itemList[listOffset + listIndex][0], true);
					mode = 1;
					updateView();
					return;
				}
			} else {
				listIndex = column;
				updateView();
			}
			break;

		case 3:  // 装备操作模式

			// 返回按钮（返回装备栏）
			if (MainCanvas.touchDown && MainCanvas.hitTest(205, 300, 35, 20)) {
				mode = 1;
				updateView();
				return;
			}

			// 更换按钮（菜单上半部分）
			if (MainCanvas.touchDown && MainCanvas.hitTest(touchX, touchY, touchWidth, touchHeight / 2)) {
				// Upper half of the menu. If that option is already highlighted, the tap acts like
				// the select key on it; otherwise it only highlights it.
				if (equipMode == 0) {
					// 更换装备
					int slot = 0;
					switch (gridColumn + gridRow * 3)
					{
						case 0:
							slot = 0;
							break;
						case 1:
							slot = 1;
							break;
						case 2:
							slot = 2;
							break;
						case 3:
							slot = 3;
							break;
						case 4:
							slot = 4;
							break;
						case 5:
							slot = 5;
							break;
						default:
							break;
					}

					if (equipMode == 0) {
						itemList = MainCanvas.inventory.getItemsByFlags(slot,
								(MainCanvas.heroes[MainCanvas.partyIndices[selectedIndex]]).getClassMask());
						if (itemList == null) {
							mode = 1;
							MainCanvas.showMessage("无可用装备");
							return;
						}
						listOffset = 0;
						listIndex = 0;
						mode = 2;
						updateView();
					} else {
						(MainCanvas.heroes[MainCanvas.partyIndices[selectedIndex]]).unequip(slot, true);
						mode = 1;
						updateView();
					}


				} else {
					equipMode = 0;
				}
				// Returning here keeps one touch from also being tested against the lower half.
				return;
			}

			// 卸下按钮（菜单下半部分）
			if (MainCanvas.touchDown && MainCanvas.hitTest(
					touchX, touchY + touchHeight / 2, touchWidth, touchHeight / 2)) {
				// Lower half. The first tap highlights the remove option, and a second tap removes
				// the item unless inventory.freeSlots() is 0 or less. In that case a message is
				// shown and mode stays 3.
				if (equipMode == 1) {
					// 确认卸下

					int slot = 0;
					switch (gridColumn + gridRow * 3)
					{
						case 0:
							slot = 0;
							break;
						case 1:
							slot = 1;
							break;
						case 2:
							slot = 2;
							break;
						case 3:
							slot = 3;
							break;
						case 4:
							slot = 4;
							break;
						case 5:
							slot = 5;
							break;
						default:
							break;
					}

					if (equipMode == 0) {
						itemList = MainCanvas.inventory.getItemsByFlags(slot,
								(MainCanvas.heroes[MainCanvas.partyIndices[selectedIndex]]).getClassMask());
						if (itemList == null) {
							mode = 1;
							MainCanvas.showMessage("无可用装备");
							return;
						}
						listOffset = 0;
						listIndex = 0;
						mode = 2;
						updateView();
					} else if (MainCanvas.inventory.freeSlots() <= 0) {
						MainCanvas.showMessage("背包已满");
					} else {
						(MainCanvas.heroes[MainCanvas.partyIndices[selectedIndex]]).unequip(slot, true);
						mode = 1;
					updateView();
					}
				} else {
					equipMode = 1;
					return;
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Releases both sprites, all five fonts and the menu sprites loaded by the constructor.
	 */
	public final void releaseImages() {
		MainCanvas.releaseSprite(this.bottomSprite, true);
		MainCanvas.releaseSprite(this.topSprite, true);
		this.slashFont.release();
		this.bigFont.release();
		this.bonusFont.release();
		this.penaltyFont.release();
		this.percentFont.release();
		MainCanvas.releaseMenuSprites();
	}
}
