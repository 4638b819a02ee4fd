/*
 * Animates a 3x3 grid of coloured bars that shrink and grow vertically, drawn as one sprite
 * stretched per cell. Each tile keeps a scale and a signed per-tick change, and tiles at exactly 0
 * or 1 stay still. step advances the moving tiles, at most once per _speed milliseconds and only
 * while visible and started. When a growing tile reaches full size it sets off another random
 * tile, which keeps the wave going.
 */
package com.obnevo.puzzlefeedblind;

import android.graphics.Color;

import com.obnevo.puzzlefeedblind.wrap.GL10;

public class ChampRegisterAnimation extends ScreenObject {

	private static final int TILE = 3;
	public int[] flat_colors = { 0xFF1ABC9C, // GREEN SEA
			0xFF16A085, // GREEN SEA
			0xFF2ECC71, // EMERALD
			0xFF27AE60, // NEPHRITIS
			0xFF27AE60, // NEPHRITIS
			0xFF2980B9, // BELIZE HOLE
			0xFF9B59B6, // AMETHYST
			0xFF8E44AD, // WISTERIA
			0xFF34495E, // WET ASFALT HOLE
			0xFF2C3E50, // MIDNIGHT BLUE
			0xFFF1C40F, // SUN FLOWER
			0xFFF39C12, // ORANGE
			0xFFE67E22, // CARROT
			0xFFD35400, // PUMPKIN
			0xFFE74C3C, // ALIZARIN
			0xFFC0392B, // Pomegranate
			0xFFECF0F1, // CLOUDS
			0xFFBDC3C7, // SILVER
			0xFF95A5A6, // CONCRETE
			0xFF7F8C8D, // ASBESTOS
			0xFFFFFFFF, };

	public int[] _paint = { 688, 23, 16, -16 };
	public int _speed = 1;
	public long _lastTick;
	public boolean animate = false;
	/**
	 * Vertical scale of each tile, from 0 to 1, indexed [column][row].
	 */
	private float matrix[][] = new float[TILE][TILE];
	/**
	 * Signed amount added to a tile's scale each tick, so its sign gives the direction.
	 */
	private float speed[][] = new float[TILE][TILE];
	private int colors[][] = new int[TILE][TILE];

	public ChampRegisterAnimation() {
		super();
		setVisible(false);
		for (int i = 0; i < TILE; i++) {
			for (int j = 0; j < TILE; j++) {
				speed[j][i] = -0.1f;
				matrix[j][i] = 1;
				colors[j][i] = flat_colors[(int) (Math.random() * flat_colors.length)];
			}
		}
		// Every tile starts at exactly 1 and would stay idle, so one is nudged off full size to
		// start the chain.
		playRandomTile();
	}

	private void playRandomTile() {
		int i = (int) (Math.random() * 3);
		int j = (int) (Math.random() * 3);
		// With a speed of -0.1 this gives 0.9, which step then treats as a moving tile.
		matrix[i][j] = 1 + speed[i][j];
	}

	public void draw(GL10 gl) {
		doDraw = false;
		if (!isVisible()) {
			return;
		}
		G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
		// GL_ONE, GL_ONE_MINUS_SRC_ALPHA
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);

		float w = width / (float) TILE;
		float h = height / (float) TILE;
		float height_;
		for (int i = 0; i < TILE; i++) {
			for (int j = 0; j < TILE; j++) {
				gl.glColor4f(Color.red(colors[j][i]) / 255f,
						Color.green(colors[j][i]) / 255f,
						Color.blue(colors[j][i]) / 255f, 1f);
				// For example, h = 30 and scale 0.5 give a 15-unit bar starting 7.5 below the cell
				// top, so it stays centred.
				height_ = h * matrix[j][i];
				G.draw(gl, _paint, w * j + x, h / 2 + (h * i + y)
						- height_ / 2, w, height_);
			}
		}
		// GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		super.draw(gl);
	}

	public boolean isPlay() {
		return animate;
	}

	public void start() {
		animate = true;
	}

	@Override
	public void step(float max_dt) {
		if (isVisible())
			if (animate && System.currentTimeMillis() - _lastTick > _speed) {
				for (int i = 0; i < TILE; i++) {
					for (int j = 0; j < TILE; j++) {
						if (matrix[j][i] != 0 && matrix[j][i] != 1) {
							matrix[j][i] += speed[j][i];
							// Clamping to exactly 1 makes the tile idle again until playRandomTile
							// picks it.
							if (speed[j][i] > 0 && matrix[j][i] >= 1) {
								matrix[j][i] = 1;
								speed[j][i] = -speed[j][i];
								playRandomTile();
							} else if (speed[j][i] < 0 && matrix[j][i] <= 0) {
								speed[j][i] = -speed[j][i];
								matrix[j][i] = speed[j][i];
								colors[j][i] = flat_colors[(int) (Math.random() * flat_colors.length)];
							}
						}
					}
				}
				_lastTick = System.currentTimeMillis();
				// Asks for a redraw, and draw clears the flag.
				doDraw = true;
			}
		super.step(max_dt);
	}

	public void stop() {
		animate = false;
	}
}
