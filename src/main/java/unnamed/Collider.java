/*
 * Runs the race view. It reads level data from GameData tables, follows a kart with the camera,
 * steps the particles, pushes karts out of walls, obstacles and ground zones, fires checkpoint
 * effects, and draws everything through SceneRenderer with M3G. initResources must run once first,
 * because it builds the static models, zones, particles, shadow data and SceneRenderer meshes and
 * buffers. setLevel (through loadLevel or paintFrame) loads the level tables and both HeightMap
 * zones. resetLevel then prepares the per-race state before the per-frame calls: updateEntities,
 * updateCamera and renderScene. World coordinates become render units with >> 5 and go back with
 * << 5, and fixed-point factors use 1024 as one.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class Collider {
	/**
	 * Added to a shadow caster's shifted position in renderModel to find where its shadow lands,
	 * in render units.
	 */
	private static Vec3 lightOffset = new Vec3(256, -128, 500);
	/**
	 * Camera eye offsets that setCameraTarget picks by flag bit: 8 picks nearOffset, 16 picks
	 * midOffset, 4 picks farOffset, and 2 (checked first) picks topOffset. closeOffset is used
	 * when none of these bits is set.
	 */
	private static Vec3 nearOffset = new Vec3(0, 1000, 6000);
	private static Vec3 midOffset = new Vec3(0, 1000, 4500);

	private static Vec3 farOffset = new Vec3(0, 6800, 8800);
	private static Vec3 closeOffset = new Vec3(0, 2800, 5800);

	private static Vec3 topOffset = new Vec3(0, 3000, 2800);
	
	/**
	 * Scratch vectors shared by several methods; no value in them lasts from one call to the next.
	 */
	private Vec3 tempVecA = new Vec3();
	private Vec3 tempVecB = new Vec3();
	private Vec3 tempVecC = new Vec3();
	/**
	 * cameraPos eases toward cameraDir (the look-at point plus an offset), and cameraTarget eases
	 * toward cameraOffset (the look-at point).
	 */
	private Vec3 cameraPos = new Vec3();
	private Vec3 cameraTarget = new Vec3();
	private Vec3 cameraOffset = new Vec3();
	private Vec3 cameraDir = new Vec3();
	private Vec3 pointScratch = new Vec3();
	
	private Matrix modelMatrix = new Matrix();
	private Matrix trailMatrix = new Matrix();
	
	private static ModelPool models;
	private static HeightMap[] zones;
	private static ParticleSystem particles;
	/**
	 * Bounds of the idle camera sweep in paintFrame, 8192 world units inside each track end.
	 */
	private int minX;
	private int maxX;
	/**
	 * Amount added to cameraX on each paintFrame; its sign flips once cameraX passes either bound.
	 */
	private int cameraSpeed;
	private int cameraX;
	/**
	 * Starts at -1, so the first paintFrame always loads its level.
	 */
	private int currentIndex = -1;
	private int mapIndex;
	private int sceneId;
	private int backgroundColor;
	private int backgroundImage;
	private int spriteListA;
	private int spriteListB;
	private int spriteListC;
	private int spriteListD;
	private int spriteListE;
	private int trailId;
	private int obstacleId;
	private int pathId;
	private int hazardId;
	private int trackStartX;
	private int trackEndX;
	/**
	 * One radius sample per checkpoint, filled by resetLevel and read by updateEntities as the
	 * trigger threshold.
	 */
	private int[] trailRadii;
	/**
	 * Bit c is set once the first entity reaches checkpoint c, and renderScene then hides that
	 * checkpoint.
	 */
	private long trailMask;
	/**
	 * Copy of the ints in resource 183; each kart shadow uses it as source vertices, rotated by
	 * the kart.
	 */
	private static int[] shadowPixels;
	SceneRenderer renderer;
	public int[] viewportRect = new int[4];
	public boolean forceReload;
	
	/**
	 * Draws in a fixed order: path instances, lists A and B, the two track-end markers, then kart
	 * shadows and karts unless isOverlay is set, then lists E, C and D, the trail, the particles,
	 * and finally endFrame. paintFrame passes true, so the idle view shows scenery only.
	 */
	public final void renderScene(Graphics graphics, boolean isOverlay) {
		this.renderer.setLight(0);
		this.renderer.beginFrame(graphics);

		if (this.pathId >= 0) {
			// Each path record is 13 ints: a sprite id, a position (3 ints) and a 3x3 basis (9
			// ints). The remaining ints are skipped.
			int[] pathData = GameData.getInts(this.pathId);
			int pathCount = GameData.getHeight(this.pathId);
			int offset = 0;
			
			for (int p = 0; p < pathCount; p++) {
				int id = pathData[0 + offset];
				this.pointScratch.setFromArray(pathData, 1 + offset);
				Matrix matrix = this.modelMatrix;
				int idx = 4 + offset;
				
				matrix.xAxis.x = pathData[idx++];
				matrix.xAxis.y = pathData[idx++];
				matrix.xAxis.z = pathData[idx++];
				matrix.yAxis.x = pathData[idx++];
				matrix.yAxis.y = pathData[idx++];
				matrix.yAxis.z = pathData[idx++];
				matrix.zAxis.x = pathData[idx++];
				matrix.zAxis.y = pathData[idx++];
				matrix.zAxis.z = pathData[idx];
				
				// renderSprite copies the matrix and position into the world transform, so reusing
				// modelMatrix and pointScratch for every record works.
				renderSprite(id, this.modelMatrix, this.pointScratch);
				offset += 13;
			}
		}

		renderSpriteList(this.spriteListA, null, 0L);
		renderSpriteList(this.spriteListB, null, 0L);
		this.modelMatrix.resetBasis();
		// Each marker sits on the ground height of zone 0 at its x. Both values are converted to
		// render units.
		this.pointScratch.set(this.trackStartX >> 5, this.getZoneHeight(this.trackStartX) >> 5, 0);
		this.renderSprite(36, this.modelMatrix, this.pointScratch);
		// Rotation given as a cos/sin pair in 1024 fixed point: 512 is 0.5 and -887 is about
		// -0.866.
		this.modelMatrix.setRotationY(512, -887);
		this.pointScratch.set(this.trackEndX >> 5, this.getZoneHeight(this.trackEndX) >> 5, 0);
		this.renderSprite(36, this.modelMatrix, this.pointScratch);

		if (!isOverlay) {
			int count = Race.activeCount;

			int j;
			for (j = 0; j < count; j++) {
				// Every kart's model pose is updated before any shadow or body is drawn, because
				// both passes read models.
				models.update(j);
			}

			for (j = count - 1; j >= 0; j--) {
				Kart kart;
				// Shadows are drawn only for karts that are not the ghost. Inactive karts get a
				// second shadow at the entity head.
				if ((kart = Race.entities[j]).active && !kart.ghost) {
					// Shadow model 26 is built from shadowPixels rotated by the kart's rotation
					// and draped over the ground by renderModel.
					this.renderModel(models.getPosition(j), models.getRotation(j, true), 26, shadowPixels);
					if (!Race.entities[j].isActive()) {
						Vec3 shadowPos;
						(shadowPos = Vec3.tmp1).copy(models.getHead(j));
						shadowPos.shiftDown(5);
						this.renderModel(shadowPos, Matrix.identity, 20, null);
					}
				}
			}

			for (j = count - 1; j >= 0; j--) {
				Kart kart;
				if ((kart = Race.entities[j]).active) {
					// The ghost draws without depth writes, and writing is switched back on after
					// each kart.
					this.renderer.setDepthWrite(!kart.ghost);
					Matrix wheelRotation = models.getWheelRotation(j);
					// Both wheels use sprite 21 and the same rotation; the boolean picks which
					// wheel position is returned.
					this.renderSprite(21, wheelRotation, models.getWheel(j, false));
					this.renderSprite(21, wheelRotation, models.getWheel(j, true));
					Vec3 position = models.getPosition(j);
					this.renderSprite(kart.tuning[3], models.getRotation(j, false), position);

					int boneId;
					for (int bone = 0; bone < 8; bone++) {
						// Table 578 maps the bone to a column of table 576, which is read at the
						// rider's row. A negative entry means this rider has no part on that bone.
						if ((boneId = GameData.getPixel(576, kart.rider, GameData.getPixel(578, bone, 2))) >= 0) {
							this.tempVecA.copy(models.getBoneStart(j, bone));
							// The bone start is lifted 2500 world units before the conversion to
							// render units.
							this.tempVecA.y += 2500;
							this.tempVecA.shiftDown(5);
							this.renderSprite(boneId, models.getBoneFrame(j, bone), this.tempVecA);
						}
					}

					this.renderer.setDepthWrite(true);
				}
			}
		}

		this.renderSpriteList(this.spriteListE, null, 0L);
		this.renderSpriteList(this.spriteListC, null, 0L);
		this.renderSpriteList(this.spriteListD, null, 0L);
		if (trailId >= 0) {
			// The trail list is rotated about Y by Race.pickupTurn * 64. Checkpoints already taken
			// by the first kart are hidden through trailMask.
			int angle = Race.pickupTurn << 6;
			this.trailMatrix.setRotationY(GameScreen.cosFixed(angle), GameScreen.sinFixed(angle));
			this.renderSpriteList(trailId, this.trailMatrix, trailMask);
		}

		ParticleSystem ps = particles;
		// A slot is live while framesLeft is positive; setCameraTarget counts it down and moves
		// it.
		int[] ages = ps.framesLeft;

		for (int idx = 0; idx < ParticleSystem.MAXPARTICLES; idx++) {
			int age;
			if ((age = ages[idx]) > 0) {
				// Each particle type has 12 ints in table. With a step of 0 or more, size grows
				// from minSize by step per elapsed frame, capped at maxSize. A negative step
				// shrinks it from maxSize, floored at minSize. Example: min 100, max 400, step 50,
				// life 10 and age 6 give 100 + 50 * 4 = 300.
				int typeIdx = 12 * ps.types[idx];
				int col0 = ps.table[0 + typeIdx];
				int life = ps.table[4 + typeIdx];
				int maxSize = ps.table[2 + typeIdx];
				int minSize = ps.table[5 + typeIdx];
				int sizeStep = ps.table[6 + typeIdx];
				int size = sizeStep >= 0 ? Math.min(maxSize, minSize + sizeStep * (life - age)) : Math.max(minSize, maxSize + sizeStep * (life - age));
				Vec3 pos = ps.positions[idx];
				this.renderer.renderQuad(col0, pos.x, pos.y, pos.z, size);
			}
		}

		this.renderer.endFrame(graphics);
	}

	/**
	 * Culls the sprite against the view with a bounding sphere, then builds a float world
	 * transform from the 1024 fixed-point basis and the position, and renders
	 * SceneRenderer.meshes[id] if it is loaded. Column 3 of table 320 names the bounds data: ints
	 * 0 to 2 are the center and int 3 is the radius.
	 */
	private void renderSprite(int id, Matrix matrix, Vec3 pos) {
		int meshRef;

		// A negative mesh reference means no culling, so the sprite is always drawn. A squared view
		// distance (>> 10) beyond viewState.maxDistanceSq plus radius drops the sprite. So does
		// lying behind any of the six planes by more than the radius. Either case sets mask to -1.
		if ((meshRef = GameData.getPixel(320, id, 3)) >= 0) {
			Vec3 local;
			int[] verts;
			int radius = (verts = GameData.getInts(meshRef))[3];
			(local = new Vec3()).setFromArray(verts, 0);
			matrix.transformPoint(local, pos);
			BodyState viewState;
			Vec3 eye;
			long dx = (eye = (viewState = this.renderer.viewState).eye).x - local.x;
			long dy = eye.y - local.y;
			long dz = eye.z - local.z;
			int limit = viewState.maxDistanceSq + radius;
			int mask = (int) (dx * dx + dy * dy + dz * dz >> 10);
			Vec3[] normals;
			int[] planes;
			if (mask > limit) {
				mask = -1;
			} else {
				int px = local.x;
				int py = local.y;
				int pz = local.z;
				mask = 0;
				normals = viewState.worldPlanes;
				planes = viewState.planeOffsets;

				// Bit i marks that plane i passes within the radius of the center. Only the -1
				// result changes what is drawn here.
				for (int i = 0; i < 6; i++) {
					Vec3 normal;
					long dot = (normal = normals[i]).x * px + normal.y * py + normal.z * pz >> 10;
					long dist = dot - planes[i];
					long proj = dist * dist >> 10;
					if (proj > radius) {
						if (dist < 0L) {
							mask = -1;
							break;
						}
					} else {
						mask |= 1 << i;
					}
				}
			}

			if (mask == -1) {
				return;
			}
		}

		// 0.0009765625 is 1/1024 and turns the fixed-point axes into floats. Each axis fills one
		// column, and pos fills the translation column of the row-major matrix.
		SceneRenderer.worldMatrix[0] = 0.0009765625F * matrix.xAxis.x;
		SceneRenderer.worldMatrix[1] = 0.0009765625F * matrix.yAxis.x;
		SceneRenderer.worldMatrix[2] = 0.0009765625F * matrix.zAxis.x;
		SceneRenderer.worldMatrix[3] = pos.x;
		SceneRenderer.worldMatrix[4] = 0.0009765625F * matrix.xAxis.y;
		SceneRenderer.worldMatrix[5] = 0.0009765625F * matrix.yAxis.y;
		SceneRenderer.worldMatrix[6] = 0.0009765625F * matrix.zAxis.y;
		SceneRenderer.worldMatrix[7] = pos.y;
		SceneRenderer.worldMatrix[8] = 0.0009765625F * matrix.xAxis.z;
		SceneRenderer.worldMatrix[9] = 0.0009765625F * matrix.yAxis.z;
		SceneRenderer.worldMatrix[10] = 0.0009765625F * matrix.zAxis.z;
		SceneRenderer.worldMatrix[11] = pos.z;
		SceneRenderer.worldTransform.setIdentity();
		SceneRenderer.worldTransform.set(SceneRenderer.worldMatrix);
		Mesh mesh;
		int flags = 0;
		// A null entry (a mesh that was never loaded) skips the draw without any error.
		if ((mesh = SceneRenderer.meshes[id]) != null) {
			// Flagged meshes draw modulated only while depth writes are on, and the texture is set
			// back to REPLACE afterwards.
			if ((flags = SceneRenderer.meshFlags[id]) == Texture2D.FUNC_MODULATE && !this.renderer.depthWriteDisabled) {
				mesh.getAppearance(0).getTexture(0).setBlending(flags);
			}

			SceneRenderer.graphics3D.render(mesh, SceneRenderer.worldTransform);
			if (flags == Texture2D.FUNC_MODULATE && !this.renderer.depthWriteDisabled) {
				mesh.getAppearance(0).getTexture(0).setBlending(Texture2D.FUNC_REPLACE);
			}
		}

	}

	/**
	 * Draws one sprite spinning at the origin under light 1 on a cleared background. Flags 17 snap
	 * the camera (bit 1) to midOffset (bit 16) with no look-ahead. setCameraTarget also steps the
	 * particles, so each call advances them one frame.
	 */
	public final void renderOverlay(Graphics graphics, int spriteId) {
		this.renderer.setBackground(0, -1, false, false);
		this.setCameraTarget(0, -18432, 0, 0, 0, 17);
		this.renderer.setLight(1);
		this.renderer.beginFrame(graphics);
		int angle;
		this.pointScratch.set(0, 0, 0);
		this.modelMatrix.resetBasis();
		
		// The angle grows by 16 per frame, so the spin rate is tied to the frame counter.
		angle = GameScreen.frameCount << 4;
		
		this.modelMatrix.setRotationY(GameScreen.cosFixed(angle), -GameScreen.sinFixed(angle));
		this.renderSprite(spriteId, this.modelMatrix, this.pointScratch);
		this.renderer.endFrame(graphics);
	}

	public final void initResources() {
		// Five model slots and two height zones, each built with HeightMap(5).
		models = new ModelPool(5);
		zones = new HeightMap[2];
		for (int i = 0; i < 2; i++)
			zones[i] = new HeightMap(5);
		// Zone 0 is always enabled for collision; zone 1's ready flag is set by checkUpperZone.
		zones[0].active = true;
		
		particles = new ParticleSystem();
		
		int pixelCount;
		shadowPixels = new int[pixelCount = GameData.getWidth(183) * GameData.getHeight(183)];
		
		System.arraycopy(GameData.getInts(183), 0, shadowPixels, 0, pixelCount);
		
		// Any exception while loading textures, meshes or sounds is swallowed. Meshes that did not
		// load stay null, and renderSprite skips them.
		try {
			SceneRenderer.texture = new Texture2D(new Image2D(Image2D.RGBA, (Image) GameData.getResource(19)));
			// texture modulates and texture2 replaces; the shared Appearance below uses texture2.
			SceneRenderer.texture.setBlending(Texture2D.FUNC_MODULATE);
			SceneRenderer.texture.setWrapping(Texture2D.WRAP_CLAMP, Texture2D.WRAP_CLAMP);
			SceneRenderer.texture.setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_NEAREST);
			SceneRenderer.texture2 = new Texture2D(new Image2D(Image2D.RGBA, (Image) GameData.getResource(20)));
			SceneRenderer.texture2.setBlending(Texture2D.FUNC_REPLACE);
			SceneRenderer.texture2.setWrapping(Texture2D.WRAP_CLAMP, Texture2D.WRAP_CLAMP);
			SceneRenderer.texture2.setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_NEAREST);
			int meshCount;
			SceneRenderer.meshFlags = new int[meshCount = GameData.getHeight(320)];
			SceneRenderer.meshes = new Mesh[meshCount];
			
			for (int i2 = 0; i2 < meshCount; i2++) {
				SceneRenderer.loadMesh(i2);
				// One sound is loaded for each mesh, with ids from 586 upward.
				ControlState.loadSound(586 + i2);
			}
		} catch (Exception e) {
		}
		// 32 separate triangles, each a 3-index strip over sequential vertices 0 to 95, so the
		// shadow buffer holds up to 32 triangles.
		int[] indices = new int[96];
		int[] stripLengths = new int[32];
		for (int i = 0; i < 32; i++) {
			stripLengths[i] = 3;
			int index = i * 3;
			indices[index] = index;
			indices[index + 1] = index + 1;
			indices[index + 2] = index + 2;
		}
		
		SceneRenderer.shadowStrip = new TriangleStripArray(indices, stripLengths);
		// Positions have 3 components stored in 2 bytes each. Texture coordinates have 2
		// components in 1 byte each and are scaled by 1/128.
		SceneRenderer.shadowPositionArray = new VertexArray(96, 3, 2);
		SceneRenderer.shadowTexCoordArray = new VertexArray(96, 2, 1);
		SceneRenderer.shadowBuffer = new VertexBuffer();
		SceneRenderer.shadowBuffer.setPositions(SceneRenderer.shadowPositionArray, 1.0F, null);
		SceneRenderer.shadowBuffer.setTexCoords(0, SceneRenderer.shadowTexCoordArray, 0.0078125F, null);
		
		int[] quadIndices;
		(quadIndices = new int[4])[0] = 0;
		quadIndices[1] = 1;
		quadIndices[2] = 3;
		quadIndices[3] = 2;
		int[] quadStripLengths;
		(quadStripLengths = new int[1])[0] = 4;
		SceneRenderer.quadStrip = new TriangleStripArray(quadIndices, quadStripLengths);
		SceneRenderer.quadPositionArray = new VertexArray(4, 3, 2);
		SceneRenderer.quadTexCoordArray = new VertexArray(4, 2, 1);
		SceneRenderer.quadBuffer = new VertexBuffer();
		SceneRenderer.quadBuffer.setPositions(SceneRenderer.quadPositionArray, 1.0F, null);
		SceneRenderer.quadBuffer.setTexCoords(0, SceneRenderer.quadTexCoordArray, 0.0078125F, null);
		
		// Shadows modulate what is already drawn and neither test nor write depth. Particles below
		// add with alpha and test depth without writing it, so they do not hide one another.
		SceneRenderer.shadowMode = new CompositingMode();
		SceneRenderer.shadowMode.setBlending(CompositingMode.MODULATE);
		SceneRenderer.shadowMode.setColorWriteEnable(true);
		SceneRenderer.shadowMode.setAlphaWriteEnable(true);
		SceneRenderer.shadowMode.setDepthWriteEnable(false);
		SceneRenderer.shadowMode.setDepthTestEnable(false);
		
		SceneRenderer.particleMode = new CompositingMode();
		SceneRenderer.particleMode.setBlending(CompositingMode.ALPHA_ADD);
		SceneRenderer.particleMode.setColorWriteEnable(true);
		SceneRenderer.particleMode.setAlphaWriteEnable(true);
		SceneRenderer.particleMode.setDepthWriteEnable(false);
		SceneRenderer.particleMode.setDepthTestEnable(true);
		PolygonMode polygonMode;
		(polygonMode = new PolygonMode()).setPerspectiveCorrectionEnable(true);
		polygonMode.setShading(PolygonMode.SHADE_SMOOTH);
		polygonMode.setCulling(PolygonMode.CULL_BACK);
		
		SceneRenderer.appearance = new Appearance();
		SceneRenderer.appearance.setPolygonMode(polygonMode);
		SceneRenderer.appearance.setTexture(0, SceneRenderer.texture2);
	}

	/**
	 * Always reloads, unlike paintFrame, which reloads only when the level changes or forceReload
	 * is set.
	 */
	public final void loadLevel(int level) {
		this.setLevel(level);
	}

	/**
	 * Table 570 at the level's row gives the scene, trail, track bounds and (in getStartX) start
	 * tables. Table 566 at the scene's row gives the map, path, sprite lists, hazards and
	 * obstacles. Table 565 at the map's row gives the background. Negative ids mean the item is
	 * absent; the users check for >= 0. Zone 0 (ground) loads from list A and zone 1 from list C.
	 */
	private void setLevel(int level) {
		this.currentIndex = level;
		this.sceneId = GameData.getPixel(570, level, 2);
		this.trailId = GameData.getPixel(570, level, 4);
		int trackBoundsId = GameData.getPixel(570, level, 5);
		this.spriteListA = GameData.getPixel(566, this.sceneId, 2);
		this.spriteListB = GameData.getPixel(566, this.sceneId, 3);
		this.spriteListD = GameData.getPixel(566, this.sceneId, 4);
		this.spriteListC = GameData.getPixel(566, this.sceneId, 5);
		this.pathId = GameData.getPixel(566, this.sceneId, 1);
		this.hazardId = GameData.getPixel(566, this.sceneId, 6);
		this.spriteListE = GameData.getPixel(566, this.sceneId, 7);
		this.obstacleId = GameData.getPixel(566, this.sceneId, 8);
		this.mapIndex = GameData.getPixel(566, this.sceneId, 0);
		GameData.getPixel(565, this.mapIndex, 0);//ignored
		this.backgroundColor = GameData.getPixel(565, this.mapIndex, 1);
		this.backgroundImage = GameData.getPixel(565, this.mapIndex, 2);
		zones[0].load(this.spriteListA, true);
		zones[1].load(this.spriteListC, false);
		// Rows 0 and 1 of the track bounds table hold the two end x values, shifted into world
		// units.
		this.trackStartX = GameData.getPixel(trackBoundsId, 0, 0) << 5;
		this.trackEndX = GameData.getPixel(trackBoundsId, 1, 0) << 5;
		// The swap keeps trackStartX <= trackEndX, an order that getTrackProgress and the camera
		// sweep rely on.
		if (this.trackStartX > this.trackEndX) {
			int temp = this.trackStartX;
			this.trackStartX = this.trackEndX;
			this.trackEndX = temp;
		}

		// The same bounds are copied into the static limits of Polyhedron and Skeleton.
		Polyhedron.minX = this.trackStartX;
		Polyhedron.maxX = this.trackEndX;
		Skeleton.minX = this.trackStartX;
		Skeleton.maxX = this.trackEndX;

		// Example: ends 0 and 65536 give a sweep from 8192 to 57344 that starts at 32768 with
		// speed 1600.
		this.minX = this.trackStartX + 8192;
		this.maxX = this.trackEndX - 8192;
		this.cameraX = this.maxX + this.minX >> 1;
		this.cameraSpeed = 1600;
		this.applyCamera();
	}

	public void applyCamera() {
		this.renderer.setBackground(this.backgroundColor, this.backgroundImage, this.backgroundImage == 17, true);
	}

	/**
	 * Clears particles, snaps the camera to the focus kart, and clears the hidden checkpoints. It
	 * reads each checkpoint's radius as sample 3 of the bounds entry its sprite names in table
	 * 320, then allocates model slots for Race.activeCount karts. Race must be set up before this
	 * call.
	 */
	public final void resetLevel() {
		particles.clear();
		this.updateCamera(true);
		this.trailMask = 0L;
		if (trailId >= 0) {
			int count = GameData.getHeight(trailId);
			this.trailRadii = new int[count];
			for (int idx = 0; idx < count; idx++) {
				this.trailRadii[idx] = GameData.getSample(GameData.getPixel(320, GameData.getPixel(trailId, idx, 0),
						3), 3);
			}
		}

		int count = Race.activeCount;
		models.allocate(count);
		Kart.minLimit = trackStartX;
		Kart.maxLimit = trackEndX;
	}

	/**
	 * Follows Race.lastEntity(). An active kart is tracked at the middle of points 0 and 1, with
	 * its velocity taken from midX and midY against the previous values. Otherwise its model head
	 * is used, with the head minus the tail as its direction, and only then is z taken from the
	 * model.
	 */
	public final void updateCamera(boolean force) {
		Kart focus;
		int focusIndex = Race.indexOfEntity(focus = Race.lastEntity());
		int[][] points = focus.points;
		
		int x;
		int y;
		int z = 0;
		
		int dx;
		int dy;
		
		if (focus.isActive()) {
			int[] p0 = points[0];
			int[] p1 = points[1];
			x = p0[0] + p1[0] >> 1;
			y = p0[1] + p1[1] >> 1;
			dx = focus.midX - focus.prevMidX;
			dy = focus.midY - focus.prevMidY;
		} else {
			Vec3 head;
			x = (head = models.getHead(focusIndex)).x;
			y = head.y;
			z = head.z;
			Vec3 tail;
			dx = x - (tail = models.getTail(focusIndex)).x;
			dy = y - tail.y;
		}

		// Bit 1 snaps the camera, bit 2 chooses topOffset when state is non-zero, and bit 32 turns
		// off look-ahead when the kart is stopped.
		int flags = force ? 1 : 0;
		
		if (focus.state != 0) flags |= 2;
		if (focus.stopped) flags |= 32;
		
		this.setCameraTarget(x, y, z, dx, dy, flags);
	}

	public final void getPlayerPosition(int[] out) {
		// The look-at point goes back to world units; its lowest 5 bits are lost.
		out[0] = this.cameraOffset.x << 5;
		out[1] = this.cameraOffset.y << 5;
	}

	/**
	 * Sets the camera goals from a world point and the motion, then steps every live particle and
	 * updates viewState. Flag bits: 1 snaps the camera and skips look-ahead, 32 skips look-ahead
	 * only, and 2, 4, 8 and 16 pick the eye offset.
	 */
	private void setCameraTarget(int x, int y, int z, int dx, int dy, int flags) {
		x >>= 5;
		y >>= 5;
		z >>= 5;
		if ((flags & 33) == 0) {
			dx >>= 5;
			dy >>= 5;
			// Look-ahead scales the motion by 8000/1024 and clamps it to ±4000. Example: dx 1024
			// becomes 32 render units, then 32 * 8000 >> 10 = 250 added to x.
			dx = GameScreen.clamp(dx * 8000 >> 10, -4000, 4000);
			dy = GameScreen.clamp(dy * 8000 >> 10, -4000, 4000);
			x += dx;
			y += dy;
		}

		this.cameraOffset.set(x, y, z);
		this.cameraDir.copy(this.cameraOffset);
		Vec3 offset = closeOffset;
		if ((flags & 2) != 0) {
			offset = topOffset;
		} else if ((flags & 4) != 0) {
			offset = farOffset;
		} else if ((flags & 8) != 0) {
			offset = nearOffset;
		} else if ((flags & 16) != 0) {
			offset = midOffset;
		}

		this.cameraDir.add(offset);
		if ((flags & 1) == 0) {
			// Without bit 1 the eye and target ease toward their goals through lerp with factors
			// 950 and 750. With bit 1 they are copied exactly.
			this.cameraPos.lerp(this.cameraDir, 950);
			this.cameraTarget.lerp(this.cameraOffset, 750);
		} else {
			this.cameraPos.copy(this.cameraDir);
			this.cameraTarget.copy(this.cameraOffset);
		}

		ParticleSystem ps = particles;
		ps.count = 0;
		int[] remaining = ps.framesLeft;

		for (int idx = 0; idx < ParticleSystem.MAXPARTICLES; idx++) {
			if (remaining[idx] > 0) {
				--remaining[idx];
				Vec3 pos = ps.positions[idx];
				Vec3 prev = ps.prevPositions[idx];
				// position-based step from the previous position
				ps.step.sub(pos, prev);
				// The implied velocity is damped, gravity is added to y, prev takes the old
				// position, and the step is added, so a particle keeps its momentum without
				// storing a velocity.
				ps.step.scaleBy(ps.dampings[idx]);
				ps.step.y += ps.gravities[idx];
				prev.copy(pos);
				pos.add(ps.step);
				++ps.count;
			}
		}

		// Done last, so renderSprite culls against the camera from this call.
		this.renderer.viewState.update(this.cameraPos, this.cameraTarget);
	}

	public final int getHeadX() {
		int index = Race.indexOfEntity(Race.lastEntity());
		Vec3 pos = models.getHead(index);
		return pos.x;
	}

	/**
	 * For each kart: handles the reset countdown, moves an active kart (zone state, wall hazards,
	 * step) or constrains an inactive model, emits its pending particles unless it is the ghost,
	 * and tests its uncleared checkpoints.
	 */
	public final void updateEntities() {
		int count = Race.activeCount;

		for (int i = 0; i < count; i++) {
			Kart kart;
			// A flipped kart sets the countdown to -1. A negative count keeps falling and never
			// reaches zero, so only a positive countdown reaching zero calls resetRace.
			if ((kart = Race.entities[i]).flipped) {
				kart.countdown = -1;
			} else if (kart.countdown != 0 && --kart.countdown == 0) {
				kart.resetRace();
			}

			if (kart.isActive()) {
				this.updateZoneState(kart);
				if (this.hazardId >= 0) {
					// Each hazard is 4 ints: a normal (0, 1) in 1024 fixed point and a line offset
					// at index 3. The dot product >> 10 minus that offset is the signed distance
					// in render units.
					int hazardCount = GameData.getHeight(this.hazardId);
					int[] hazards = GameData.getInts(this.hazardId);
					int ux = kart.midX;
					int uy = kart.midY;
					int dx = ux - kart.prevMidX;
					int dy = uy - kart.prevMidY;
					int px = ux >> 5;
					int py = uy >> 5;
					int vx = dx >> 5;
					int vy = dy >> 5;
					boolean stable = kart.isStable();
					int rollState = kart.stableFrames - 9;
					// The kart counts as rolling over while it is unstable and stableFrames is
					// from 9 to 13.
					boolean rollingOver = !stable && rollState >= 0 && rollState < 5;

					for (int hazard = 0; hazard < hazardCount; hazard++) {
						int hazardBit = 1 << hazard;
						int base = 0 + hazard * 4;
						// Once flagged against this wall, an unstable kart is pushed back along
						// the normal by its distance, clamped to ±48 render units. The flag is
						// cleared when it is stable. Example: dist 30 and nx 1024 translate x by
						// -(1024 * 30 << 5 >> 10) = -960.
						if ((kart.wallHits & hazardBit) != 0) {
							if (stable) {
								kart.wallHits &= ~hazardBit;
							} else {
								int nx = hazards[0 + base];
								int ny = hazards[1 + base];
								int dist = (px * nx + py * ny >> 10) - hazards[3 + base];
								if (dist < -48) {
									dist = -48;
								}

								if (dist > 48) {
									dist = 48;
								}

								kart.translate(-(nx * dist << 5 >> 10), -(ny * dist << 5 >> 10));
							}
						} else if (rollingOver) {
							int nx = hazards[0 + base];
							int ny = hazards[1 + base];
							int dist = (px * nx + py * ny >> 10) - hazards[3 + base];
							if (dist > -1000 && dist < 1000) {
								// This is the size of the velocity along the wall line. Above 180
								// while within 1000 of the line, the hazard bit is set.
								int cross = -ny * vx + nx * vy >> 10;
								if (cross < 0) {
									cross = -cross;
								}

								if (cross > 180) {
									kart.wallHits |= hazardBit;
								}
							}
						}
					}
				}

				kart.step();
			} else {
				// The results are thrown away. The calls matter because checkUpperZone sets
				// zones[1].active, which resolveCollision reads. The head call runs second, so its
				// state wins.
				Vec3 root = models.getBoxCenter(i);
				checkUpperZone(0, root.x, root.y);
				Vec3 head = models.getHead(i);
				checkUpperZone(0, head.x, head.y);
				models.constrain(i);
			}

			if (!kart.ghost) {
				if (kart.isActive()) {
					byte[] kartFlags = kart.flags;
					int[][] points = kart.points;

					// Each point stores its current x, y at 0 and 1 and its previous x, y at 2 and
					// 3. Every flag is cleared, emitted or not.
					for (int j = 0; j < kartFlags.length; j++) {
						int kind;
						if ((kind = kartFlags[j]) != 0) {
							int[] pt = points[j];
							int xa = pt[0] >> 5;
							int ya = pt[1] >> 5;
							int xb = pt[2] >> 5;
							int yb = pt[3] >> 5;
							particles.emit(kind, xa, ya, 0, xa - xb, ya - yb, 0);
						}

						kartFlags[j] = 0;
					}
				} else {
					models.emitParticles(this, i);
				}
			}

			if (this.trailId >= 0) {
				int mx;
				int my;
				if (kart.isActive()) {
					mx = kart.midX;
					my = kart.midY;
				} else {
					Vec3 head = models.getHead(i);
					mx = head.x;
					my = head.y;
				}

				int[] radii = this.trailRadii;
				int px = mx >> 5;
				int py = my >> 5;
				long mask = kart.checkpointMask;
				// Each checkpoint record is 4 ints: a raw id at 0 and the position at 1 and 2.
				int[] checkpoints = GameData.getInts(this.trailId);
				int checkpointCount = GameData.getHeight(this.trailId);

				for (int c = 0; c < checkpointCount; c++) {
					long bit = 1L << c;
					if ((mask & bit) == 0L) {
						int threshold = radii[c];
						int baseIndex = 0 + c * 4;
						int cx = checkpoints[1 + baseIndex];
						int cy = checkpoints[2 + baseIndex];
						long dx = px - cx;
						long dy = py - cy;
						// Worked example: an offset of (64, 64) gives 8192 >> 10 = 8, which is
						// inside a zero radius's threshold of 1024.
						long distSq = dx * dx + dy * dy >> 10;
						// Each checkpoint fires once per kart, using its bit in checkpointMask.
						// trailRadii[c] plus 1024 bounds the squared distance (>> 10).
						if (distSq < threshold + 1024) {
							int rawId = checkpoints[0 + baseIndex];
							int code = 0;
							int type;
							// The raw id is looked up in column 2 of table 574, and the action
							// code comes from column 3. An unknown id gives code 0, which only
							// marks the checkpoint.
							if ((type = GameData.indexOfValue(574, 2, rawId)) >= 0) {
								code = GameData.getPixel(574, type, 3);
							}

							mask |= bit;
							switch (code) {
							case 1:
								kart.boost++;
								kart.nitro += 16;
								break;
							case 2:
								kart.stop();
								if (kart == Race.entities[0]) {
									Race.finishRound();
								}
								break;
							case 3:
								kart.startCooldown(1);
								break;
							case 4:
								kart.startCooldown(2);
								break;
							case 5:
								kart.startCooldown(0);
								break;
							case 6:
								kart.startCooldown(3);
							}

							// Only the first entity reveals checkpoints in trailMask and spawns a
							// type 4 particle moving up in y.
							if (kart == Race.entities[0]) {
								this.trailMask |= bit;
								particles.emit(4, cx, cy, 0, 0, 512, 0);
							}
						}
					}
				}

				kart.checkpointMask = mask;
			}
		}

	}

	public final void updateZoneState(Kart kart) {
		kart.zoneState = checkUpperZone(kart.zoneState, kart.midX, kart.bounds[1]);
	}

	/**
	 * Only zone 1 is tested (the loop runs once, with pass 1). It returns 2 when the point is on
	 * that zone, and it sets zone.active as a side effect. Bit 2 of current means the point was
	 * already on the zone. It then stays on while x is inside a segment's range, with no height
	 * test. Otherwise it joins only where the zone height at x is below y. A zone with no segments
	 * is always off.
	 */
	private static int checkUpperZone(int current, int x, int y) {
		int result = 0;
		
		for (int pass = 1; pass < 2; pass++) {
			HeightMap zone = zones[1];
			boolean wantsFlag = (current & 2) != 0;

			boolean active;
			if (zone.segmentCount == 0) {
				zone.active = false;
				active = false;
			} else {
				zone.active = wantsFlag;
				int col = x >> zone.shiftBits;
				// A flipped zone is one range from minX to maxX tested with getValue. Other zones
				// test each segment's half-open column range [lo, hi) with interpolate.
				if (zone.flipped) {
					if (col >= zone.minX && col <= zone.maxX) {
						if (!zone.active && zone.getValue(x) < y) {
							zone.active = true;
						}
					} else {
						zone.active = false;
					}
				} else {
					int best = -1;
					int idxOff = 0;
					
					for (int seg = 0; seg < zone.segmentCount; seg++) {
						int lo = zone.bounds[0 + idxOff];
						int hi = zone.bounds[2 + idxOff];
						
						if (col >= lo && col < hi) {
							if (zone.active) {
								best = seg;
							} else if (zone.interpolate(seg, x) < y) {
								best = seg;
							}
						}
						
						idxOff += 4;
					}

					zone.active = best >= 0;
				}

				active = zone.active;
			}

			if (active) {
				result = 2;
			}
		}

		return result;
	}

	/**
	 * Sets the model pose from the kart. For the first entity it also plays sound 65 and turns off
	 * auto-accelerate.
	 */
	public final void refreshKart(Kart kart) {
		models.setPose(kart);
		if (kart == Race.entities[0]) {
			ControlState.playSound(65);
			Race.setAutoAccelerate(false);
		}
	}

	/**
	 * Maps x onto 0..1024 between trackStartX and trackEndX in units of 32768. For example, min 0,
	 * max 327680 and x 163840 give 5 * 1024 / 10 = 512. The two bounds must differ after >> 15.
	 */
	public final int getTrackProgress(int x) {
		int xHi = x >> 15;
		int minHi = this.trackStartX >> 15;
		return (xHi - minHi << 10) / ((this.trackEndX >> 15) - minHi);
	}

	/**
	 * Ground height of zone 0 at world x.
	 */
	public final int getZoneHeight(int x) {
		return zones[0].getValue(x);
	}

	/**
	 * Column 3 of the level's row in table 570 names a start table. A negative value gives x 0;
	 * otherwise row index, column 0, shifted into world units.
	 */
	public final int getStartX(int index) {
		int startTable;
		return (startTable = GameData.getPixel(570, this.currentIndex, 3)) < 0 ? 0
				: GameData.getPixel(startTable, index, 0) << 5;
	}

	/**
	 * point holds the current x, y at 0 and 1 and the previous x, y at 2 and 3. Collision runs at
	 * full scale with z 0. Only a negative result (contact) writes the corrected position back and
	 * puts the contact direction into dir.
	 */
	public final int projectPoint(int[] point, int[] dir, int friction, int scale) {
		this.tempVecA.set(point[0], point[1], 0);
		this.tempVecB.set(point[2], point[3], 0);
		this.tempVecC.set(0, 0, 0);
		int result;
		if ((result = resolveCollision(this.tempVecA, this.tempVecB, this.tempVecC, friction, 1024)) < 0) {
			point[0] = this.tempVecA.x;
			point[1] = this.tempVecA.y;
			dir[0] = this.tempVecC.x;
			dir[1] = this.tempVecC.y;
		}
		
		return result;
	}

	/**
	 * Corrects pos and returns the sum of the contact depths, 0 or less. The obstacle depth and
	 * each active zone's penetration are added together. Outside ±32768, z is pulled back by 1/32
	 * of the excess. Example: z -40000 gives an excess of -7232, so z rises by 226.
	 */
	public final int resolveCollision(Vec3 pos, Vec3 prevPos, Vec3 dir, int friction, int scale) {
		int total;
		int z = pos.z;
		int limit = 32768;
		
		if (z < -32768) {
			pos.z -= z + limit << 5 >> 10;
		} else if (z > limit) {
			pos.z += limit - z << 5 >> 10;
		}

		if (obstacleId < 0) {
			total = 0;
		} else {
			int cx = pos.x >> 5;
			int cy = pos.y >> 5;
			int obstacleCount = GameData.getHeight(obstacleId);
			int[] ids = GameData.getInts(obstacleId);
			int depth = 0;

			for (int i = 0; i < obstacleCount; i++) {
				// Each obstacle record is an id and an origin. The id's ints 0, 1, 3 and 4 are the
				// left, top, right and bottom offsets. A point inside is pushed out through the
				// nearest side, and ties go to the y axis. Example: left 0, right 100 and cx 10
				// move x by -320. When several obstacles overlap, the last one sets depth.
				int base = 0 + i * 4;
				int id = ids[0 + base];
				int x0 = ids[1 + base];
				int y0 = ids[2 + base];
				int[] rect = GameData.getInts(id);
				int left = x0 + rect[0];
				int top = y0 + rect[1];
				int right = x0 + rect[3];
				int bottom = y0 + rect[4];
				if (cx >= left && cx < right && cy >= top && cy < bottom) {
					int dl = cx - left;
					int dr = right - cx;
					int dt = cy - top;
					int db = bottom - cy;
					int minX = dl < dr ? dl : dr;
					int minY = dt < db ? dt : db;
					int dep;
					if (minX < minY) {
						dep = (minX == dl ? -minX : minX) << 5;
						pos.x += dep;
					} else {
						dep = (minY == dt ? -minY : minY) << 5;
						pos.y += dep;
					}

					if (dep > 0) {
						dep = -dep;
					}

					depth = dep >> 5;
				}
			}

			total = depth;
		}

		for (int zoneIndex = 0; zoneIndex < 2; zoneIndex++) {
			HeightMap zone = zones[zoneIndex];
			int penetration = 0;
			if (zone.active && zone.segmentCount != 0) {
				int segment;
				if ((segment = zone.findSegment(pos.x)) >= 0) {
					int col = pos.x >> zone.shiftBits;
					int row = pos.y >> zone.shiftBits;
					int boundsBase = segment << 2;
					if (col >= zone.bounds[0 + boundsBase] && col <= zone.bounds[2 + boundsBase]) {
						int lx = col - zone.origins[0 + (segment << 1)];
						int ly = row - zone.origins[1 + (segment << 1)];
						short[] heights = zone.samples[segment];
						// The search covers only the edges whose samples lie within ±1024 local
						// columns of the point. Edge s runs from sample point s to point s + 1.
						int firstIdx = HeightMap.binarySearch(heights, zone.sampleCounts[segment], lx - 1024);
						int lastIdx = HeightMap.binarySearch(heights, zone.sampleCounts[segment], lx + 1024);
						int bestDist = Integer.MAX_VALUE;
						int bestIdx = firstIdx;

						for (int s = firstIdx; s <= lastIdx; s++) {
							int base = s << 1;
							short ax = heights[base++];
							short ay = heights[base++];
							short bx = heights[base++];
							short by = heights[base];
							int dx = bx - ax;
							int dy = by - ay;
							int vpx = lx - ax;
							int vpy = ly - ay;
							int t;
							int distSq;
							if ((t = vpx * dx + vpy * dy) <= 0) {
								distSq = vpx * vpx + vpy * vpy >> 10;
							} else {
								int lenSq = dx * dx + dy * dy;
								if (t >= lenSq) {
									int ex = lx - bx;
									int ey = ly - by;
									distSq = ex * ex + ey * ey >> 10;
								} else {
									int along = t >> 10;
									distSq = (vpx * vpx + vpy * vpy >> 10) - along * along / (lenSq >> 10);
								}
							}

							if (distSq < bestDist) {
								bestDist = distSq;
								bestIdx = s;
							}
						}

						int base = bestIdx << 1;
						short hax = heights[base++];
						short hay = heights[base++];
						short hbx = heights[base++];
						short hby = heights[base];
						int sdx = hbx - hax;
						int sdy = hby - hay;
						int rx = lx - hax;
						int ry = ly - hay;
						// A positive cross product means the point is in front of the nearest
						// edge. Otherwise it is pushed onto that edge's line at the projected
						// point, in world units. X is corrected only beyond ±256, and y always.
						int cross = rx * -sdy + ry * sdx;
						if (cross > 0) {
							penetration = 0;
						} else {
							int proj = sdx * rx + sdy * ry;
							int den = sdx * sdx + sdy * sdy >> 10;
							int tden = proj / den;
							int cx2 = hax + (tden * sdx >> 10);
							int cy2 = hay + (tden * sdy >> 10);
							int spx = cx2 - lx << zone.shiftBits;
							int spy = cy2 - ly << zone.shiftBits;
							if (scale != 1024) {
								spx = spx * scale >> 10;
								spy = spy * scale >> 10;
							}

							if (spx > 256 || spx < -256) {
								pos.x += spx;
							}

							pos.y += spy;
							// integer square root of den
							int isqrt = 0;
							int rem = den;
							int onebit = 1073741824;

							do {
								int sqPlus = isqrt + onebit;
								isqrt >>= 1;
								if (sqPlus <= rem) {
									rem -= sqPlus;
									isqrt += onebit;
								}
							} while ((onebit >>= 2) != 0);

							if (isqrt < rem) {
								++isqrt;
							}

							int ninv = 1048576 / (isqrt << 5);
							if (dir != null) {
								dir.x = sdx * ninv >> 10;
								dir.y = sdy * ninv >> 10;
							}

							penetration = cross / den;
						}
					}
				}
			}

			if (penetration < 0) {
				// Removes friction/1024 of the movement since prevPos along the segment direction.
				// dir must be non-null whenever friction is non-zero.
				if (friction != 0) {
					int dx = pos.x - prevPos.x;
					int dy = pos.y - prevPos.y;
					int nx = dir.x;
					int ny = dir.y;
					int dpush = dx * nx + dy * ny >> 10;
					int scaledPush = dpush * friction >> 10;
					pos.x -= nx * scaledPush >> 10;
					pos.y -= ny * scaledPush >> 10;
				}

				total += penetration;
			}
		}

		return total;
	}

	/**
	 * Idle view: clears the graphics translation, loads a level when the index changes or
	 * forceReload is set, sweeps the camera along the ground of zone 0 with the far offset
	 * (snapped with mode 5 on load), draws scenery only, restores the translation and returns
	 * true.
	 */
	public final boolean paintFrame(Graphics graphics, int level) {
		int translateX = graphics.getTranslateX();
		int translateY = graphics.getTranslateY();
		graphics.translate(-translateX, -translateY);
		
		int mode;
		mode = 4;
		
		if (this.currentIndex != level || this.forceReload) {
			this.forceReload = false;
			this.setLevel(level);
			mode = 5;
		}

		this.setCameraTarget(this.cameraX, zones[0].getValue(this.cameraX), 0, 0, 0, mode);
		this.cameraX += this.cameraSpeed;
		
		// The speed reverses only after cameraX has stepped past a bound, so it can overshoot by
		// up to one step. Example: maxX 57344 and x 57000 step to 58600, and the next steps go
		// back.
		if (this.cameraX < this.minX) {
			this.cameraSpeed = -this.cameraSpeed;
		}
		
		if (this.cameraX > this.maxX) {
			this.cameraSpeed = -this.cameraSpeed;
		}
		
		this.renderScene(graphics, true);
		graphics.translate(translateX, translateY);
		
		return true;
	}

	/**
	 * Records are 4 ints: an id and a position. modelMatrix is reset to identity and then combined
	 * with matrix when one is given. A zero mask draws every record; otherwise a set bit idx skips
	 * record idx.
	 */
	private void renderSpriteList(int spriteList, Matrix matrix, long mask) {
		if (spriteList >= 0) {
			int[] data = GameData.getInts(spriteList);
			int count = GameData.getHeight(spriteList);
			int offset = 0;
			this.modelMatrix.copyFrom(Matrix.identity);
			if (matrix != null) {
				this.modelMatrix.applyTo(matrix);
			}
			
			for (int idx = 0; idx < count; idx++) {
				if (mask == 0L || (mask & 1L << idx) == 0L) {
					int id = data[0 + offset];
					this.pointScratch.setFromArray(data, 1 + offset);
					this.renderSprite(id, this.modelMatrix, this.pointScratch);
				}
				offset += 4;
			}

		}
	}

	/**
	 * Draws a shadow draped over the ground. The shadow is shifted in x by the caster's height
	 * above zone 0 plus lightOffset. Each vertex's y is set to the ground height under it,
	 * relative to the shadow's base height. When source vertices are given, they are first rotated
	 * by matrix into the mesh's vertex array. Example: pos.y 200 over ground 150 shifts x by 50 +
	 * 256.
	 */
	private void renderModel(Vec3 pos, Matrix matrix, int modelId, int[] sourceVertices) {
		HeightMap ground = zones[0];
		int groundY = ground.getValue(pos.x << 5) >> 5;
		int lift = pos.y - groundY;
		this.tempVecA.copy(pos);
		this.tempVecA.x += lift;
		this.tempVecA.add(lightOffset);
		
		int shadowY = ground.getValue(this.tempVecA.x << 5) >> 5;
		int meshRef = GameData.getPixel(320, modelId, 2);
		int vertexCount = GameData.getHeight(meshRef);
		int[] vertices = GameData.getInts(meshRef);
		
		if (sourceVertices != null) {
			int src = 0;
			int dst = 0;
			int xx = matrix.xAxis.x;
			int xy = matrix.xAxis.y;
			int xz = matrix.xAxis.z;
			int yx = matrix.yAxis.x;
			int yy = matrix.yAxis.y;
			int yz = matrix.yAxis.z;
			int zx = matrix.zAxis.x;
			int zy = matrix.zAxis.y;
			int zz = matrix.zAxis.z;

			for (int i = 0; i < vertexCount; i++) {
				int x = sourceVertices[src++];
				int y = sourceVertices[src++];
				int z = sourceVertices[src++];
				vertices[dst++] = x * xx + y * yx + z * zx >> 10;
				vertices[dst++] = x * xy + y * yy + z * zy >> 10;
				vertices[dst++] = x * xz + y * yz + z * zz >> 10;
			}
		}

		int offset = 0;
		int baseX = this.tempVecA.x;

		for (int i = 0; i < vertexCount; i++) {
			vertices[offset + 1] = (ground.getValue(baseX + vertices[offset] << 5) >> 5) - shadowY;
			offset += 3;
		}

		this.tempVecA.y = shadowY;
		this.renderer.renderModel(modelId, Matrix.identity, this.tempVecA);
	}

	/**
	 * Each non-zero flag emits a particle of that kind at the position in render units, with the
	 * position minus its previous value as the velocity. Every flag is then cleared.
	 */
	public final void emitParticles(byte[] flags, Vec3[] positions, Vec3[] prevPositions) {
		int iterLen = flags.length;

		for (int i = 0; i < iterLen; i++) {
			int x;
			int y;
			int kind;
			if ((kind = flags[i]) != 0) {
				Vec3 pos = positions[i];
				Vec3 prev = prevPositions[i];
				x = pos.x >> 5;
				y = pos.y >> 5;
				int prevX = prev.x >> 5;
				int prevY = prev.y >> 5;
				particles.emit(kind, x, y, 0, x - prevX, y - prevY, 0);
			}

			flags[i] = 0;
		}

	}
}
