/*
 * Plays scripted camera animations loaded from an M3G archive and feeds the result back into the
 * shared GameCanvas camera fields. loadCameras fills a 47-slot table. setAnimation then picks a
 * slot and stores a delay count, XYZ offsets and an extra angle. Each update samples that camera
 * at frameTime, turns and offsets its pose, and eases toward it or snaps to it. The pose goes into
 * rootGroup, and from there into GameCanvas pitch, yaw and position. render turns rootGroup into
 * the view transform, and advance moves frameTime on and sets finished at the track end. reset
 * leaves animIndex at -1, so setAnimation must run before update or render.
 */
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Transformable;

public final class CameraAnimator
{

	int animOffset;
	/**
	 * Current and previous animation time; setAnimation puts prevFrameTime at -1 so that
	 * isFrameReached(0) is true on the first check.
	 */
	long frameTime;
	int animIndex;
	Group rootGroup;
	int animLength;
	public boolean finished;
	/**
	 * Indexed by animation number; a slot stays null if its entry fails to load or holds no
	 * Camera.
	 */
	Camera[] cameras;
	int offsetY;
	int offsetX;
	int offsetZ;
	int angle;
	/**
	 * Fixed-point quaternions and positions; positions are held at five times the scale later
	 * written to rootGroup.
	 */
	short[] orientation;
	short[] targetOrientation;
	short[] translation;
	short[] position;
	/**
	 * While positive, update eases 70% of the way toward the target pose instead of snapping; it
	 * drops by one on each update.
	 */
	int delayFrames;
	long prevFrameTime;

	CameraAnimator()
	{
		cameras = new Camera[47];
		orientation = new short[4];
		targetOrientation = new short[4];
		translation = new short[3];
		position = new short[3];
		delayFrames = 0;
		rootGroup = new Group();
		reset();
	}

	final void loadCameras()
	{
		// The archive is opened before the loop and freed after it, so every entry offset is read
		// from the same resourceData.
		GameCanvas.loadArchive("/canim");
		for(int i = 0; i < 47; i++)
		{
			final int offset = GameCanvas.getEntryOffset(i);
			try
			{
				final Object3D[] m3GObjects = Loader.load(GameCanvas.resourceData, offset);
				for(int j = 0; j < m3GObjects.length; j++)
				{
					if(m3GObjects[j] instanceof Camera)
					{
						cameras[i] = (Camera) m3GObjects[j];
						final float[] params = new float[4];
						cameras[i].getProjection(params);
						// keep the loaded field of view and aspect ratio, replace the clip planes
						cameras[i].setPerspective(params[0], params[1], 10F, ScaleConstants.FAR_CLIP);
						break;
					}
				}
			}
			catch (Exception ex)
			{
			}
		}
		GameCanvas.freeCache();
	}

	private void reset()
	{
		frameTime = 0L;
		animIndex = -1;
		animLength = 0;
		finished = true;
		angle = 0;
		offsetZ = 0;
		offsetX = 0;
		offsetY = 0;
	}

	final void play(int animIndex)
	{
		setAnimation(animIndex, 0, 0, 0, 0, 0);
	}

	final void setAnimation(int animIndex, int numDelayFrames, int offsetY, int offsetX, int offsetZ, int angle)
	{
		this.animIndex = animIndex;
		// The animation length is taken only from the first track's keyframe sequence; a camera
		// with no tracks counts as finished at once.
		if(cameras[this.animIndex].getAnimationTrackCount() > 0)
		{
			animLength = cameras[this.animIndex].getAnimationTrack(0).getKeyframeSequence().getDuration();
			finished = false;
		} else
		{
			animLength = 0;
			finished = true;
		}
		prevFrameTime = -1;
		frameTime = 0;
		animOffset = cameras[this.animIndex].getUserID() * 50;
		delayFrames = numDelayFrames;
		this.offsetY = offsetY;
		this.offsetX = offsetX;
		this.offsetZ = offsetZ;
		this.angle = angle;
		// Publishes the active camera to TrigMath.
		TrigMath.camera = cameras[this.animIndex];
	}

	final boolean isFrameReached(int targetFrame)
	{
		// True when targetFrame lies in (prevFrameTime, frameTime], e.g. prev 150, current 230,
		// target 200; the second clause also accepts a frameTime below prevFrameTime.
		return (prevFrameTime < targetFrame && frameTime >= targetFrame) || (prevFrameTime > frameTime && frameTime >= targetFrame);
	}

	public final void updateCameraPose()
	{
		// Copies the current GameCanvas camera into orientation and translation, giving update a
		// pose to ease from.
		TrigMath.setEulerQuaternion(GameCanvas.cameraPitch, GameCanvas.cameraYaw);
		orientation[0] = TrigMath.quaternion[0];
		orientation[1] = TrigMath.quaternion[1];
		orientation[2] = TrigMath.quaternion[2];
		orientation[3] = TrigMath.quaternion[3];
		// Multiplying by 500/100 gives the same factor of five that update divides out; X and Y
		// swap places, and Y is negated.
		translation[0] = (short) ((-GameCanvas.cameraY * 500F) / 100F);
		translation[1] = (short) ((GameCanvas.cameraX * 500F) / 100F);
		translation[2] = (short) ((GameCanvas.cameraZ * 500F) / 100F);
	}

	private static void extractCameraState(Transformable transformable)
	{
		transformable.getOrientation(TrigMath.vector4);
		// 11.37 converts the M3G angle in degrees to TrigMath's integer angle units; update
		// divides by it to go back.
		final int angle = (int) (TrigMath.vector4[0] * 11.37F);
		int x = (int) (4096 * TrigMath.vector4[1]);
		int y = (int) (-4096 * TrigMath.vector4[3]);
		int z = (int) (4096 * TrigMath.vector4[2]);
		transformable.getTranslation(TrigMath.vector3);
		GameCanvas.cameraX = (int) ((TrigMath.vector3[0] * 100) / 100);
		GameCanvas.cameraY = (int) ((-TrigMath.vector3[2] * 100) / 100);
		GameCanvas.cameraZ = (int) ((TrigMath.vector3[1] * 100) / 100);
		int u = TrigMath.sin(angle);
		int v = 4096 - TrigMath.cos(angle);
		// Pitch and yaw are read from rotation-matrix terms of the axis-angle, in 12-bit fixed
		// point with v as one minus cosine; roll is always cleared.
		GameCanvas.cameraPitch = 4096 - TrigMath.atan2(4096 - (((((y * y) >> 12) + ((z * z) >> 12)) * v) >> 12), ((y * u) >> 12) - ((((x * z) >> 12) * v) >> 12));
		int yaw = TrigMath.atan2(4096 - (((((x * x) >> 12) + ((z * z) >> 12)) * v) >> 12), ((x * u) >> 12) - ((((y * z) >> 12) * v) >> 12)) - 1024;
		GameCanvas.cameraRoll = 0;
		GameCanvas.cameraYaw = yaw;
	}

	final void update()
	{
		cameras[animIndex].animate((int) frameTime);
		cameras[animIndex].getOrientation(TrigMath.vector4);
		// The axis components are scaled by 32768, so TrigMath takes them as 15-bit fixed point.
		TrigMath.setQuaternionAxisAngle((int) (TrigMath.vector4[0] * 11.37F), (int) (TrigMath.vector4[1] * 32768), (int) (TrigMath.vector4[2] * 32768), (int) (TrigMath.vector4[3] * 32768));
		targetOrientation[0] = TrigMath.quaternion[0];
		targetOrientation[1] = TrigMath.quaternion[1];
		targetOrientation[2] = TrigMath.quaternion[2];
		targetOrientation[3] = TrigMath.quaternion[3];
		// Premultiplies a turn of `angle` about the Z axis, rotating the whole animation by the
		// caller's angle.
		TrigMath.setQuaternionAxisAngle(angle, 0, 0, 32768);
		TrigMath.multiplyQuaternions(TrigMath.quaternion, targetOrientation);
		targetOrientation[0] = TrigMath.quaternion[0];
		targetOrientation[1] = TrigMath.quaternion[1];
		targetOrientation[2] = TrigMath.quaternion[2];
		targetOrientation[3] = TrigMath.quaternion[3];
		if(delayFrames > 0)
		{
			TrigMath.slerp(orientation, 0, targetOrientation, 0, 70, 100);
			orientation[0] = TrigMath.quaternion[0];
			orientation[1] = TrigMath.quaternion[1];
			orientation[2] = TrigMath.quaternion[2];
			orientation[3] = TrigMath.quaternion[3];
		} else
		{
			orientation[0] = targetOrientation[0];
			orientation[1] = targetOrientation[1];
			orientation[2] = targetOrientation[2];
			orientation[3] = targetOrientation[3];
		}
		cameras[animIndex].getTranslation(TrigMath.vector3);
		position[0] = (short) (TrigMath.vector3[0] * 500);
		position[1] = (short) (TrigMath.vector3[1] * 500);
		position[2] = (short) (TrigMath.vector3[2] * 500);
		int u = TrigMath.sin(angle);
		int v = TrigMath.cos(angle);
		// Rotates the X/Y position by the same angle, so the path turns along with the
		// orientation; `>> 12` drops the fixed-point scale.
		int a = (position[0] * v - position[1] * u) >> 12;
		int b = (position[0] * u + position[1] * v) >> 12;
		position[0] = (short) a;
		position[1] = (short) b;
		// Offsets are scaled by five to match the position units.
		position[0] -= offsetX * 5;
		position[1] += offsetY * 5;
		position[2] += offsetZ * 5;
		if(delayFrames > 0)
		{
			TrigMath.lerp(translation, 0, position, 0, 70, 100);
			translation[0] = TrigMath.lerpBuffer[0];
			translation[1] = TrigMath.lerpBuffer[1];
			translation[2] = TrigMath.lerpBuffer[2];
		} else
		{
			translation[0] = position[0];
			translation[1] = position[1];
			translation[2] = position[2];
		}
		// Shifting right by 3 brings w from 15-bit to 12-bit scale for acos, and doubling gives
		// the full rotation angle.
		final int rotationAngle = 2 * TrigMath.acos(orientation[3] >> 3);
		final short rx = orientation[0];
		final short ry = orientation[1];
		final short rz = orientation[2];
		final float axisLength = TrigMath.sqrt(rx * rx + ry * ry + rz * rz);
		rootGroup.setOrientation(rotationAngle / 11.37F, rx / axisLength, ry / axisLength, rz / axisLength);
		rootGroup.setTranslation(translation[0] / 5F, translation[1] / 5F, translation[2] / 5F);
		// Writes the eased pose back into GameCanvas, so the game's camera state follows the
		// animation.
		extractCameraState(rootGroup);
		delayFrames--;
	}

	final void render(Graphics3D g3d)
	{
		rootGroup.getCompositeTransform(TrigMath.scratchTransformA);
		// Saves the current transform first, because the catch block restores it if setCamera
		// throws.
		TrigMath.scratchTransformB.set(GameCanvas.cameraTransform);
		GameCanvas.cameraTransform.setIdentity();
		// The three rotations and the scale map rootGroup's axes into camera space before the
		// group's own transform is applied.
		GameCanvas.cameraTransform.postRotate(180F, 0.0F, 0.0F, 1.0F);
		GameCanvas.cameraTransform.postRotate(90F, 1.0F, 0.0F, 0.0F);
		GameCanvas.cameraTransform.postRotate(90F, 0.0F, 0.0F, 1.0F);
		GameCanvas.cameraTransform.postScale(Settings.scale, Settings.scale, Settings.scale);
		GameCanvas.cameraTransform.postMultiply(TrigMath.scratchTransformA);
		try {
			g3d.setCamera(cameras[animIndex], GameCanvas.cameraTransform);
		} catch(Throwable t) {
			// fall back to the previously saved camera transform
			GameCanvas.cameraTransform.set(TrigMath.scratchTransformB);
			g3d.setCamera(cameras[animIndex], GameCanvas.cameraTransform);
		}
	}

	final void advance()
	{
		prevFrameTime = frameTime;
		frameTime += GameCanvas.frameDelta;
		// Clamps at the end; with no tracks animLength is 0, so the first advance already
		// finishes.
		if(frameTime >= animLength)
		{
			frameTime = animLength;
			finished = true;
		}
	}


}
