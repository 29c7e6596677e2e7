/*
 * Loads a particle effect from a text script resource, then animates and draws it with the
 * MascotCapsule Micro3D API. The constructor reads the script in two passes over one stream. First
 * loadShape reads the emitter type and builds the starting positions, then loadParams reads life,
 * gravity, force, velocity and texture words. After that, initialize builds per-particle
 * velocities, forces and lifetimes. The emitter starts finished, so render draws nothing until
 * trigger resets the particles and activates it. From then on each render call runs update, which
 * rebuilds the emitter rotation, steps every live particle and counts dead ones, and draws one
 * figure per particle placed by its position, the trigger anchor and the controller's position.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;

import D3.FigureController;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;



public final class ParticleEmitter
	{

	/**
	 * Stream over the script resource. openScript opens it and loadParams closes and drops it, so
	 * the read helpers only work during construction.
	 */
	private DataInputStream reader;
	/**
	 * One-character lookahead for the tokenizer: -2 means nothing is held, -1 means end of stream
	 * was reached, and any other value is a character handed back on the next readChar.
	 */
	int pushback;

	/**
	 * Per-particle offsets from the trigger anchor; initialPositions keeps the starting values
	 * that resetParticle restores.
	 */
	public Vector3D[] positions;
	public Vector3D[] velocities;
	public Vector3D[] initialPositions;
	public Vector3D[] forces;
	public Vector3D[] initialVelocities;
		
	/**
	 * Frames left per particle. Update decrements them, and -2 marks a particle already counted in
	 * deadCount.
	 */
	int[] lifetimes;
	int[] initialLifetimes;

	/**
	 * Ring radius used by the CIRCLEF and CIRCLEO steps. Update grows or shrinks it by radiusStep,
	 * and resetParticle restores initialRadius.
	 */
	int radius;
	int initialRadius;
	short radiusStep;
	int angleStep;
	/**
	 * Frames of growth before the ring starts shrinking. Values of 1 or less, including the -1
	 * left for types that never read it, disable the switch.
	 */
	int cycleLength;
	int frameCounter;
	boolean growing  = true;

	boolean ready;

	String scriptName;
	String altTextureName;

	short particleCount;

	boolean active;
	short shape;
	boolean stopping;
	boolean triggered;
	int deadCount;
	public boolean finished;

	short fountainCount;

	Vector3D force;
	Vector3D initialVelocity;
	public Vector3D origin;
	Vector3D triggerPosition;

	int baseLife;
	int minLife;
	int maxLife;
	int lifeVariance;

	Vector3D gravity;

	String emitterType;

	boolean rotates;

	/**
	 * Extra frames added to each lifetime test after trigger, so particles run a little past zero.
	 * It is cleared when the first particle expires.
	 */
	short gracePeriod;

	AffineTrans rotationTrans;
	AffineTrans transform;
	AffineTrans particleTrans;
	AffineTrans tmpTransform;

	Figure particleFigure = null;
	FigureLayout layout = null;
	Texture texture = null;
	Texture altTexture = null;

	/**
	 * Right shifts applied to the 4096 fixed-point unit scale in render; the default of 1 draws
	 * particles at 4096 >> 1 = 2048, half size.
	 */
	int shiftX = 1;
	int shiftY = 1;
	int shiftZ = 1;

	int rotation;

	public boolean billboard = false;

public ParticleEmitter(String filename,GameCanvas view,Vector3D anchor)
	{
		try
		{
			//import the particles on start up
			this.scriptName = filename;
			this.altTextureName = new String();

			origin = new Vector3D(0,0,0);
			triggerPosition = new Vector3D(0,0,0);

			cycleLength = -1;
			active = false;
			ready = false;

			stopping = false;
			triggered = false;

			// The scripts named here keep a fixed orientation, and every other script spins about
			// Y with the time passed to update.
			if(filename == "/PositiveX.txt" || filename == "/PositiveZ.txt" || filename == "/NegativeZ.txt")
				rotates = false;
			else
				rotates = true;

			gracePeriod = 0;

				origin.x = anchor.x;
				origin.y = anchor.y;
				origin.z = anchor.z;

				// Order matters here: loadShape opens the stream and consumes the shape header,
				// then loadParams continues from where it stopped and closes it.
				loadShape();
				loadParams();

			layout = new FigureLayout();
			layout.setCenter( (view.getWidth() >> 1), (view.getHeight() >> 1 ) );
			layout.setPerspective( 128, 32767, 152 );

			if(filename == "/jetScript.txt" || filename == "/PositiveX.txt" || filename == "/PositiveZ.txt" || filename == "/NegativeZ.txt" || filename == "/CrashConScript.txt")
				this.particleFigure = new Figure("/particle.mbac");
			else  particleFigure = new Figure("/D3/particle_uv.mbac");

			// By this point loadParams has overwritten scriptName with the texture word from the
			// script, so these tests pick the main texture; a word matching none of them leaves
			// texture null.
			if(scriptName.equals("Green.bmp"))
				texture = new Texture("/D3/green.bmp",true);
			else if(scriptName.equals("spark_red.bmp"))
				texture = new Texture("/D3/spark_red.bmp",true);
			else if(scriptName.equals("purple.bmp"))
				texture = new Texture("/D3/purple.bmp",true);

			if(altTextureName.equals("Green.bmp"))
				altTexture = new Texture("/D3/green.bmp",true);
			else if(altTextureName.equals("spark_red.bmp"))
				altTexture = new Texture("/D3/spark_red.bmp",true);
			else if(altTextureName.equals("purple.bmp"))
				altTexture = new Texture("/D3/purple.bmp",true);

			// initialize needs particleCount and the loaded params. Setting finished afterwards
			// keeps the emitter idle until trigger.
			initialize();
			finished = true;
			deadCount = 0;

			rotationTrans = new AffineTrans();
			rotationTrans.setIdentity();
			transform = new AffineTrans();
			transform.setIdentity();
			particleTrans = new AffineTrans();
			particleTrans.setIdentity();
			tmpTransform = new AffineTrans();

		}
		catch(Exception e)
		{
			// Failures are only printed, so the caller may receive a partly built emitter.
			System.out.println("Particle Emitter Const Exception");
			e.printStackTrace();
		}

	}

/**
 * Reads the fountain header (ring radius, angle step, count, three axis flags, rotation) and
 * places fountainCount particles around origin. Math.cos and Math.sin take i * stepAngle as
 * radians.
 */
private void makeFountain()
	{

	int xAxis = 0;
	int zAxis = 0;
	int yAxis = 0;
	int ringRadius = 0;
	int stepAngle = 0;
	int tempA = 0;

	try
	{
		ringRadius = readInt();
		stepAngle = readInt();
		fountainCount = (short)readInt();
		xAxis = readInt();
		yAxis = readInt();
		zAxis = readInt();
		rotation = readInt();

	}
	catch(Exception e)
		{
		System.out.println("PaticleEmitter::MakeFountain problem");
		e.printStackTrace();
		}

	positions = new Vector3D[fountainCount];
	initialPositions = new Vector3D[fountainCount];

	//the three axis flags select the plane of the ring
	if(xAxis == 1 && yAxis == 0 && zAxis == 1)
	{
		// Ring in the XZ plane: with ringRadius 100, particle 0 sits at origin.x + 100, origin.y,
		// origin.z.
		for(int i = 0;i<fountainCount;++i )
			{
				positions[i] = new Vector3D();
				initialPositions[i] = new Vector3D();

				initialPositions[i].x = positions[i].x = origin.x + (int)(ringRadius * (Math.cos(i * stepAngle)));
				initialPositions[i].y = positions[i].y = origin.y;
				initialPositions[i].z = positions[i].z = origin.z + (int)(ringRadius * (Math.sin(i * stepAngle)));
			}
	}


	else if(xAxis == 1 && yAxis == 1 && zAxis == 0)
	{
		for(int i = 0;i<fountainCount;++i )
			{
				positions[i] = new Vector3D();
				initialPositions[i] = new Vector3D();

				initialPositions[i].x = positions[i].x = origin.x + (int)(ringRadius * (Math.cos(i * stepAngle)));
				initialPositions[i].y = positions[i].y = origin.y + (int)(ringRadius * (Math.sin(i * stepAngle)));
				initialPositions[i].z = positions[i].z = origin.z;
			}
	}

	else if(xAxis == 0 && yAxis == 1 && zAxis == 1)
		{
		for(int i = 0;i<fountainCount;++i )
			{
				positions[i] = new Vector3D();
				initialPositions[i] = new Vector3D();

				initialPositions[i].x = positions[i].x = origin.x;
				initialPositions[i].y = positions[i].y = origin.y + (int)(ringRadius * (Math.cos(i * stepAngle)));
				initialPositions[i].z = positions[i].z = origin.z + (int)(ringRadius * (Math.sin(i * stepAngle)));
			}
		}
	}


/**
 * Starts one burst at anchor. Every particle returns to its start, and the anchor becomes the
 * offset added in render. stopping plus a five-frame grace period make update deactivate the
 * emitter when the first particle runs out, so the rest die without respawning.
 */
public final void trigger(Vector3D anchor)
	{
	// On a repeat trigger, lifetimes and positions are restored here as well; resetParticle below
	// then sets velocities back to their starting values.
	if(triggered)
		{
		for(int i = 0;i < particleCount;++i)
			{
			lifetimes[i] = initialLifetimes[i];
			positions[i].x = initialPositions[i].x;
            positions[i].y = initialPositions[i].y;
            positions[i].z = initialPositions[i].z;
            velocities[i].y = 22;
			}
		}


	for(int i = 0;i < particleCount;i++)
		resetParticle(i);

	deadCount = 0;

	triggerPosition.x = anchor.x;
	triggerPosition.y = anchor.y;
	triggerPosition.z = anchor.z;

	finished = false;

	active = true;

	triggered = true;

	gracePeriod = 5;

	stopping = true;

	}

/**
 * Swaps the shared particle figure between the main texture and the alternate one named in the
 * script. Update switches back to the main one once a shrinking ring passes radius -400.
 */
public final void selectTexture(boolean original)
	{
	if(original)
		particleFigure.setTexture(texture);
	else particleFigure.setTexture(altTexture);
	}

/**
 * Opens the script and reads its first word to choose the layout. CIRCLE reads radius, angle and
 * count; CIRCLEF and CIRCLEO also read radiusStep, shape and cycleLength; FOUNTAIN hands off to
 * makeFountain. An unknown word leaves particleCount at 0 and the position arrays null.
 */
private void loadShape()
	{
	openScript(scriptName);
	emitterType = new String();
	try
		{
			emitterType = readWord();

			if( emitterType.equals("CIRCLE"))
			{
				int originRadius = readInt();
				int ang = readInt();
				particleCount = (short)readInt();
				this.radius = originRadius;
				this.initialRadius = originRadius;
				this.angleStep = ang;

				positions = new Vector3D[particleCount];
				initialPositions = new Vector3D[particleCount];

					for(int i = 0;i<particleCount;i++ )
					{
						positions[i] = new Vector3D();
						initialPositions[i] = new Vector3D();
						// Angles are i * ang in radians, so a script angle of 1 places
						// neighbouring particles about 57 degrees apart.
						initialPositions[i].x = positions[i].x =(int)(origin.x + (originRadius  * (Math.cos(i * ang))));
						initialPositions[i].y = positions[i].y =origin.y;
						initialPositions[i].z = positions[i].z =(int)(origin.z + (originRadius * (Math.sin(i * ang))));
					}
			}
			else if( emitterType.equals("CIRCLEF") || emitterType.equals("CIRCLEO") )
			{
				int originRadius = readInt();
				int ang = readInt();
				particleCount = (short)readInt();
				radius = originRadius;
				this.initialRadius = originRadius;
				this.angleStep = ang;

				radiusStep = (short)readInt();
				shape = (short)readInt();

				cycleLength = readInt();

				growing = true;
				frameCounter = 0;

				positions = new Vector3D[particleCount];
				initialPositions = new Vector3D[particleCount];

				// shape picks the plane: 1 is XZ, 2 is XY, and 3 is YZ with sine on y and cosine
				// on z. Any other value leaves the position slots null.
				if(shape == 1)
					{
					for(int i = 0;i<particleCount;i++ )
						{
							positions[i] = new Vector3D();
							initialPositions[i] = new Vector3D();
							initialPositions[i].x = positions[i].x =(int)(origin.x + (originRadius  * (Math.cos(i * ang))));
							initialPositions[i].y = positions[i].y =origin.y;
							initialPositions[i].z = positions[i].z =(int)(origin.z + (originRadius * (Math.sin(i * ang))));
						}
					}
				else if(shape == 2)
					{
					for(int i = 0;i<particleCount;i++ )
						{
							positions[i] = new Vector3D();
							initialPositions[i] = new Vector3D();
							initialPositions[i].x = positions[i].x =(int)(origin.x + (originRadius  * (Math.cos(i * ang))));
							initialPositions[i].y = positions[i].y =(int)(origin.y + (originRadius * (Math.sin(i * ang))));;
							initialPositions[i].z = positions[i].z =origin.z;
						}
					}
				else if(shape == 3)
					{
					for(int i = 0;i<particleCount;i++ )
						{
							positions[i] = new Vector3D();
							initialPositions[i] = new Vector3D();
							initialPositions[i].x = positions[i].x =origin.x;
							initialPositions[i].y = positions[i].y =(int)(origin.y + (originRadius * (Math.sin(i * ang))));
							initialPositions[i].z = positions[i].z =(int)(origin.z + (originRadius  * (Math.cos(i * ang))));
						}
					}
			}
			else if( emitterType.equals("FOUNTAIN"))
			{
				makeFountain();
				// The fountain's count becomes the shared count that every later loop uses.
				particleCount = fountainCount;

			}
		}catch(Exception e)
		{
			System.out.println("Error while reading file");
			e.printStackTrace();
		}
	}

/**
 * Continues the same stream with base life, life variance, and the gravity, force and initial
 * velocity vectors, then the main and alternate texture words, and closes it. minLife and maxLife
 * bracket baseLife by the variance; for example, 20 and 5 give 15 to 25.
 */
private void  loadParams()
	{
	baseLife = 0;
	lifeVariance = 0;
	gravity = new Vector3D();
	force = new Vector3D();
	initialVelocity = new Vector3D();
	try
		{
		baseLife = readInt();
		lifeVariance = readInt();

		this.gravity.x = readInt();
		this.gravity.y = readInt();
		this.gravity.z = readInt();

		this.force.x = readInt();
		this.force.y = readInt();
		this.force.z = readInt();

		this.initialVelocity.x = readInt();
		this.initialVelocity.y = readInt();
		this.initialVelocity.z = readInt();

		// scriptName is reused to hold the texture word that the constructor matches next.
		this.scriptName = readWord();

		this.altTextureName = readWord();
		this.reader.close();
		}
	catch(Exception e)
		{
		System.out.println("Error while reading script file ");
		e.printStackTrace();
		}

	//dispose of the reader
	this.reader = null;
	minLife = baseLife - lifeVariance;
	maxLife = baseLife + lifeVariance;

	//mark the emitter ready
	this.ready = true;
	}

/**
 * Builds per-particle lifetimes and vectors. Because baseLife is overwritten in the loop, each
 * lifetime comes from randomInRange seeded with the previous one: with min 10, max 30 and baseLife
 * 20, the first two lifetimes are 21 and 22.
 */
private boolean initialize()
	{
	int i = 0;


	try
		{
		this.lifetimes = new int[particleCount];
		this.initialLifetimes = new int[particleCount];

		try
			{
			this.particleFigure.setTexture(texture);
			}
		catch(Exception ex)
			{

			System.out.println("ParticleEmitter::Initialize() error " + ex);


			}

		this.lifetimes[0] = this.baseLife;
	}
	catch(Exception e)
		{
			System.out.println(" ParticleEmitter::Initialize problem");
			e.printStackTrace();

		}

	this.velocities = new Vector3D[particleCount];
	this.forces = new Vector3D[particleCount];
	this.initialVelocities = new Vector3D[particleCount];

	for(i = 0;i < particleCount;i++)
		{
		try
			{
			initParticle(i,this.force,this.initialVelocity,this.origin);
			this.lifetimes[i] = randomInRange(this.minLife,this.maxLife,this.baseLife);
			this.baseLife = this.lifetimes[i];
			this.initialLifetimes[i] = this.lifetimes[i];
			}
		catch(Exception e)
			{
				System.out.println("Init Particle Emitter problem " + e.toString());
			}

		}

	this.deadCount = 0;


	this.ready = true;

	return true;

	}



/**
 * Gives the particle its own velocity, force and starting-velocity vectors built from the shared
 * ones, so changes made in advanceParticle stay per particle.
 */
private void initParticle(int pNum,Vector3D force,Vector3D iVel,Vector3D origin)
{

this.velocities[pNum] = new Vector3D(iVel);
this.forces[pNum] = new Vector3D(force);
this.initialVelocities[pNum] = new Vector3D(iVel);


}



/**
 * Moves one particle forward by one frame. CIRCLEO adds origin plus the current ring offset to the
 * position every frame, so the particle keeps drifting as radius changes. CIRCLEF applies force
 * and gravity to y velocity only. Every other type, including CIRCLE and FOUNTAIN, takes a plain
 * step: velocity += force + gravity, then position += velocity.
 */
private void advanceParticle(int index,boolean type)
	{
		if(emitterType.equals("CIRCLEO"))
		{
			if(shape == 1)
				{
				positions[index].x +=(int)(origin.x + (radius * (Math.cos(index * angleStep))));
				positions[index].z +=(int)(origin.z + (radius * (Math.sin(index * angleStep))));
				}
			else if(shape == 2)
				{
				positions[index].x +=(int)(origin.x + (radius * (Math.cos(index * angleStep))));
				positions[index].y +=(int)(origin.y + (radius * (Math.sin(index * angleStep))));
				}
			else if(shape == 3)
				{
				positions[index].y +=(int)(origin.y + (radius * (Math.sin(index * angleStep))));
				positions[index].z +=(int)(origin.z + (radius * (Math.cos(index * angleStep))));
				}

		}
		else if(emitterType.equals("CIRCLEF"))//circual fountain emitter
			{
			this.velocities[index].y = this.velocities[index].y + this.forces[index].y + this.gravity.y;

			if(shape == 1)
				{
				// For shape 1 the ring offset is cut to an eighth. With radius 80 on particle 0,
				// cos 0 = 1 and 80 >> 3 = 10, so x gains 10 plus origin.x each frame while y
				// follows the accumulated velocity.
				positions[index].x +=((int)(radius * (Math.cos(index * angleStep))) >> 3)+ origin.x;
				positions[index].y +=velocities[index].y;
				positions[index].z +=((int)(radius * (Math.sin(index * angleStep))) >> 3)+ origin.z;
				}
			else if(shape == 2)
				{
				positions[index].x +=(int)(origin.x + (radius * (Math.cos(index * angleStep))));
				positions[index].y +=(int)(origin.y + (radius * (Math.sin(index * angleStep))));
				positions[index].z +=velocities[index].z;
				}
			else if(shape == 3)
				{
				positions[index].x +=velocities[index].x;
				positions[index].y +=(int)(origin.y + (radius * (Math.sin(index * angleStep))));
				positions[index].z +=(int)(origin.z + (radius * (Math.cos(index * angleStep))));
				}

			}
		else
			{

			this.velocities[index].x = this.velocities[index].x + this.forces[index].x + this.gravity.x;
			this.velocities[index].y = this.velocities[index].y + this.forces[index].y + this.gravity.y;
			this.velocities[index].z = this.velocities[index].z + this.forces[index].z + this.gravity.z;


			this.positions[index].x += velocities[index].x;
			this.positions[index].y += velocities[index].y;
			this.positions[index].z += velocities[index].z;
			}


	}

/**
 * Restores one particle's velocity, position and lifetime from its initial copies. It also resets
 * the shared ring radius, frame counter and growth flag, so respawning any particle restarts the
 * ring cycle for all of them.
 */
private void resetParticle(int pNum)
	{

		this.velocities[pNum].x = this.initialVelocities[pNum].x;
		this.velocities[pNum].y = this.initialVelocities[pNum].y;
		this.velocities[pNum].z = this.initialVelocities[pNum].z;

		this.positions[pNum].x = this.initialPositions[pNum].x;
		this.positions[pNum].y = this.initialPositions[pNum].y;
		this.positions[pNum].z = this.initialPositions[pNum].z;

		this.radius = this.initialRadius;
		this.frameCounter = 0;
		this.growing = true;

		this.lifetimes[pNum] = this.initialLifetimes[pNum];

	}

/**
 * Takes right-shift amounts, not factors: 0 draws full size, 1 draws half and 2 draws a quarter.
 */
public final void setScale(int x,int y,int z)
	{
	this.shiftX = x;
	this.shiftY = y;
	this.shiftZ = z;
	}

/**
 * Draws only once ready, after trigger and while active. In that case it optionally steps the
 * simulation, then renders the shared figure once per particle.
 */
public final void render(int time,boolean shrink,boolean bypassUpdate,AffineTrans camera,Graphics3D g,Effect3D effect,FigureController controller)
	{

	if(this.ready == false )
		return;

	if(this.finished)
		return;

	try
	{
		if(this.active )
		{
			if (!bypassUpdate  )
				this.update(time);

			// transform holds the emitter rotation built by update. It is saved here because each
			// particle multiplies into it, and it must be restored after every draw.
			this.tmpTransform.set( this.transform);


			for(int k = 0;k <  this.particleCount;++k )
				{

				particleTrans.setIdentity();

				this.particleTrans.m00 = 4096 >> this.shiftX;
				this.particleTrans.m11 = 4096 >> this.shiftY;
				this.particleTrans.m22 = 4096 >> this.shiftZ;

				// The translation sums the particle offset, the trigger anchor and the controller
				// position, so the effect follows whatever the controller tracks.
				this.particleTrans.m03 = (this.positions[k].x + triggerPosition.x + controller.getX());



				//is the particle a billboard
				if(!this.billboard)
				this.particleTrans.m13 = (this.positions[k].y + triggerPosition.y + controller.getY());
				else
				this.particleTrans.m13 = triggerPosition.y + controller.getY();


				this.particleTrans.m23 = (this.positions[k].z + this.triggerPosition.z + controller.getZ());

				// Composes the particle scale and translation with the emitter rotation, then
				// applies the camera, and hands the result to the layout used for drawing.
				this.transform.mul(particleTrans,this.transform);
				particleTrans.mul(camera,this.transform);
				this.layout.setAffineTrans(particleTrans);


				g.renderFigure( this.particleFigure,0,0,layout,effect);
				this.transform.set( this.tmpTransform);
				}
		}


	}
	catch(Exception e)
		{
			System.out.println("Draw quad problem ");
			e.printStackTrace();

		}

	}




/**
 * Rebuilds the emitter orientation from identity on every call, advances the ring radius cycle,
 * then steps or retires each particle. Angles use 4096 units per full turn, so (time %
 * 360)*4096/360 maps degrees to those units: a time of 90 gives 1024.
 */
public final void update(int time)
	{

	this.transform.setIdentity();
	this.rotationTrans.setIdentity();

	if(!this.billboard)
		{
		// Non-billboard particles get a fixed tilt about the negative X axis before any spin.
		rotationTrans.setRotation(new Vector3D(-4096,0,0),284);
		transform.mul( rotationTrans,transform);
		}

	if(this.rotation != 0)
		{
		this.rotationTrans.setIdentity();
		this.rotationTrans.setRotation(new Vector3D(0,-4096,0),(this.rotation % 360)*4096/360);
		this.transform.mul( this.rotationTrans, this.transform);
		}
	if(this.rotates)
		{

		this.rotationTrans.setIdentity();
		this.rotationTrans.setRotation(new Vector3D(0,-4096, 0), (time % 360)*4096/360);
		this.transform.mul( this.rotationTrans, this.transform);

		}


		
	if(this.billboard)
	{
		this.rotationTrans.setIdentity();
		this.rotationTrans.setRotation(new Vector3D(0,0,-4096), -2048);
		this.transform.mul( this.rotationTrans, this.transform);

	}

	this.frameCounter++;

	// Once frameCounter passes cycleLength, the ring stops growing for good; only resetParticle
	// sets growing back to true.
	if((this.frameCounter > this.cycleLength)&&this.cycleLength > 1)
		{
		this.frameCounter = 0;
		this.growing = false;
		}

	if(this.growing)
		{
		this.radius += this.radiusStep;
		}
	else
		{
		this.radius -=  this.radiusStep;

		if(this.radius < -400)
			this.selectTexture(true);
		}

	for(int p = 0;p < this.particleCount;++p)
		{
		// A particle lives while its lifetime plus the grace period is positive. After trigger,
		// the grace of 5 keeps it moving until its lifetime reaches -5.
		if((this.lifetimes[p] + this.gracePeriod)> 0)
			{
			this.advanceParticle(p,true);
			this.lifetimes[p]--;
			}
		else
			{
			// The first expiry after trigger turns the emitter off and drops the grace period, so
			// no particle respawns from then on.
			if(stopping && triggered)
				{
				this.active = false;
				gracePeriod = 0;
				stopping = false;
				}
			// Inactive particles are counted only once, because the -2 marker keeps later frames
			// from counting them again.
			if(this.active)
				{
				this.lifetimes[p] = this.initialLifetimes[p];
				this.resetParticle(p);
				}
			else if(this.lifetimes[p] != -2)
				{
				this.deadCount++;
				this.lifetimes[p] = -2;
				}
			if(stopping && !triggered)
				{
				this.active = false;
				gracePeriod = 0;
				stopping = false;
				}
			}
		}
	// Setting finished stops render from drawing until the next trigger.
	if(this.deadCount == this.particleCount)
			this.finished = true;
	}

/**
 * Releases both textures and the figure and drops every array and vector, so the emitter cannot be
 * rendered or triggered afterwards.
 */
final void dispose()
	{
	triggerPosition = null;
	if(texture != null)
		texture.dispose();
	texture = null;
	if(altTexture != null)
		altTexture.dispose();
	altTexture = null;
	layout = null;
	particleFigure.dispose();
	particleFigure = null;

	for(int i = 0;i<particleCount;++i)
		{
			velocities[i] = null;
			forces[i] = null;
			initialVelocities[i] = null;;

			positions[i] = null;
			initialPositions[i] = null;
		}

	velocities = null;
	forces = null;
	initialVelocities = null;;
	positions = null;
	initialPositions = null;



	lifetimes = null;
	initialLifetimes = null;
	scriptName = null;
	altTextureName = null;
	gravity = null;
	emitterType = null;
	scriptName = null;
	altTextureName = null;
	origin = null;
	initialVelocity = null;
	force = null;
	rotationTrans = null;
	transform = null;
	particleTrans = null;
	tmpTransform = null;

	//Force garbage collection.
	Runtime.getRuntime().gc();
	System.gc();



	}

/**
 * Returns min when min equals max. Otherwise it returns min plus (41 * |seed| + 18451) % (max -
 * min), so the result depends only on its arguments: min 10, max 30 and seed 20 give 19271 % 20 =
 * 11 and return 21.
 */
final int randomInRange(int min,int max,int seed)
	{
	Random r = new Random();
	new Random();
	Object data = null;




	try
	{
	if(min == max)
	return min;

	int range = max - min;

	if(seed == 0)
		r.nextInt();
	else
		{
		if(seed < 0)
			seed *= -1;
		r.nextInt(seed);
		}


	int noise = (41 * seed + 18451) % range;

	min += noise;
	}
	 catch(Exception e)
		{
		System.out.println("Problem while calculating");

		e.printStackTrace();
		}

	return min;
	}

/**
 * Opens the named classpath resource and clears the lookahead. If the resource is missing, reader
 * stays unset, so the first read in loadShape fails and the failure is only printed.
 */
private void openScript(String fileName)
	{

	InputStream is ;

	if( (is = this.getClass().getResourceAsStream(fileName)) == null )
		{
		return;

		}

	reader = new DataInputStream(is);

	pushback = -2;
	}

/**
 * Returns the held-back character once if there is one, keeps returning -1 after end of stream has
 * been pushed back, and otherwise reads the next byte.
 */
private int readChar() throws IOException
	{
	int c;

		if (pushback == -2)
			{
				try
					{
					c = reader.read();
					}
				catch(IOException err)
					{
					throw new IOException("IO Exception");
					}
			}
		else if(pushback == -1)
			{
				c = -1;
			}
		else
			{
				c = pushback;
				pushback = -2;

			}

		return(c);

	}

/**
 * Consumes spaces, tabs and line breaks, then pushes back the first other character, or -1 at end
 * of stream, for the next reader.
 */
public final void skipWhitespace() throws IOException
	{
	int c;

		c = readChar();
		while ( (c != -1) && isWhitespace((char) c) )
			{
			c = readChar();
			}
		pushback = c;

	}

/**
 * Parses an optional sign and decimal digits, then pushes back the character that ended them: "-12
 * 7" yields -12 and leaves the space for the next call. A sign or end of stream with no digits
 * raises IOException.
 */
public final int readInt() throws IOException
	{
	int c, d;
	int value;
	int digitCount;
	boolean neg;

	value = 0;
	digitCount = 0;
	neg = false;

	skipWhitespace();

	c = readChar();
	if ( (c == '-') || (c == '+') ) {
			if (c == '-') neg = true;
			c = readChar();
		 }
		else if (c < 0) throw new IOException("Missing Integer (eof reached)");

	while ( (d=Character.digit((char) c, 10)) != -1)
		{
		value = d + (value * 10);
		digitCount++;
		c = readChar();
		}


	pushback = c;
	if (digitCount == 0)
		throw new IOException("Missing Integer (digits)");

	return(neg ? -value : value);

	}

/**
 * Collects characters up to the next whitespace, which is pushed back. At end of stream it returns
 * what it has collected and throws only if nothing was read.
 */
public final String readWord() throws IOException
	{
	int c;
	StringBuffer buf;
	buf = new StringBuffer(64);

	skipWhitespace();

	c = readChar();
	while (c != -1)
		{
		if (isWhitespace((char) c))
			{
				pushback = c;
				return(buf.toString());
			}
		else
			{
				buf.append((char)c);
			}

		c = readChar();
		}

	if (buf.length() <= 0)
		throw new IOException("Missing Word (eof reached)");

	return(buf.toString());
	}

/**
 * Only space, newline, carriage return and tab count as whitespace; other control characters
 * become part of words.
 */
private boolean isWhitespace(char c)
	{
	return (	(c == ' ') || (c == '\n') ||
			(c == '\r') || (c == '\t')
		);
	}

}
