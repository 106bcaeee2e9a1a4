/*
 * Provides fixed-point trigonometry, angle arithmetic, quaternion and vector interpolation,
 * integer square roots, a xorshift random source and 3D-to-screen projection. Cosine and
 * arctangent come from lookup tables that loadTables reads from an archive, with Math-based paths
 * selected by Settings flags. sin builds on cos, acos and slerp build on atan2 and sqrt, and
 * pointToLineDistance uses sqrt. Results go into shared static buffers (quaternion, lerpBuffer,
 * screenX/screenY, closestPoint) rather than new objects, so each call overwrites the previous
 * result and callers must read or copy it first.
 */
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Transform;

// Fixed-point helpers. Angles use 4096 units per full turn, trig results are scaled by 4096
// and quaternion components by 32768.
final class TrigMath {
   /**
    * Shared scratch transforms created once in the static initializer; this class only allocates
    * them.
    */
   public static Transform scratchTransformA;
   public static Transform scratchTransformB;
   /**
    * Shared scratch arrays (a 16-element matrix, a 4- and a 3-element vector) allocated once and
    * left for callers to fill.
    */
   public static float[] matrix;
   public static float[] vector4;
   public static float[] vector3;
   public static short[] cosineTable;
   public static byte[] atanTable;
   /**
    * Output of setEulerQuaternion, setQuaternionAxisAngle, multiplyQuaternions and slerp, laid out
    * x, y, z, w with each component scaled by 32768.
    */
   static short[] quaternion;
   /**
    * Output of lerp: three interpolated components, overwritten on every call.
    */
   static short[] lerpBuffer;
   /**
    * While false and Settings.floatingPointTrig is set, cos (and so sin) uses Math.cos instead of
    * cosineTable.
    */
   public static boolean tableLoaded;
   /**
    * Four-word xorshift state; setRandomSeed sets all four and nextRandom shifts them along by one
    * word each call.
    */
   static long randState0;
   static long randState1;
   static long randState2;
   static long randState3;
   /**
    * Cached from GameCanvas.camera on the first projectToScreen call.
    */
   static Camera camera;
   static float[] projectedPoint;
   static Transform projectionTransform;
   static Transform viewTransform;
   /**
    * Pixel coordinates written by projectToScreen only when it returns true.
    */
   public static int screenX;
   public static int screenY;
   /**
    * Foot point written by pointToLineDistance as x, y, z.
    */
   static int[] closestPoint;

   public TrigMath() {
   }

   /**
    * Must run before the table paths of cos, sin, atan2 and acos. Entry 0 supplies cosineTable,
    * which needs indices 0 to 1024; entry 1 supplies the packed arctangent bytes, which need at
    * least 513 values. Each entry is bound, read and cleared before the next is bound, and the
    * archive cache is freed at the end.
    */
   public static void loadTables() {
      GameCanvas.loadArchive("/m");
      byte[] entry = GameCanvas.getEntryBytes(0);
      GameCanvas.setInputData(entry);
      cosineTable = GameCanvas.readShortArray();
      GameCanvas.clearInputData();
      GameCanvas.setInputData(entry = GameCanvas.getEntryBytes(1));
      byte[] packedAtanTable = GameCanvas.readByteArray();
      GameCanvas.clearInputData();
      atanTable = new byte[1025];

      // Even entries come straight from the packed table, odd entries average the previous entry with the packed value.
      for(int i = 0; i < 1025; ++i) {
         if ((i & 1) == 0) {
            atanTable[i] = packedAtanTable[i / 2];
         } else {
            // Bytes are read unsigned; e.g. previous 10 and packed 14 store 12, the midpoint of
            // neighbouring packed samples, so 513 packed values fill 1025 slots.
            int previous = atanTable[i - 1] & 255;
            int packed = packedAtanTable[i / 2 + 1] & 255;
            atanTable[i] = (byte)((previous + packed) / 2);
         }
      }

      GameCanvas.freeCache();
   }

   /**
    * Quarter-turn phase shift: sin(1024) evaluates cos(0), and sin(0) evaluates cos(-1024), which
    * masks to 3072.
    */
   public static int sin(int angle) {
      return cos(angle - 1024);
   }

   /**
    * Returns the cosine scaled by 4096; in the floating-point path cos(0) is 4096 and cos(2048) is
    * -4096.
    */
   public static int cos(int angle) {
      if (Settings.floatingPointTrig && !tableLoaded) {
         return (int)(Math.cos(angle * Math.PI / 2048.0D) * 4096.0D);
      } else {
         // The mask maps any int, negatives included, into 0..4095; e.g. -1 becomes 4095 and 5000
         // becomes 904.
         angle &= 4095;
         if (angle < 0) {
            angle += 4096;
         }

         // The table holds a quarter wave; the other quadrants are mirrored from it.
         if (angle <= 1024) {
            return cosineTable[angle];
         } else if (angle <= 2048) {
            // Second quadrant mirrors about the half turn: 1500 reads -cosineTable[548].
            angle = 2048 - angle;
            return -cosineTable[angle];
         } else if (angle <= 3072) {
            // Third quadrant shifts back a half turn: 2500 reads -cosineTable[452].
            angle -= 2048;
            return -cosineTable[angle];
         } else {
            // Fourth quadrant mirrors about the full turn: 3500 reads cosineTable[596].
            return angle > 4096 ? 0 : cosineTable[4096 - angle];
         }
      }
   }

   /**
    * Takes a cosine scaled by 4096 and returns 4096ths of a turn by treating value as the adjacent
    * side and sqrt(4096² - value²) as the opposite side; e.g. 0 gives atan2(0, 4096) = 1024. A
    * negative input is made positive and its angle negated; inputs beyond ±4096 return 0.
    */
   public static int acos(int value) {
      byte negative = 0;
      int angle = 0;
      if (value < 0) {
         value = -value;
         ++negative;
      }

      if (value > 4096) {
         return 0;
      } else {
         angle = atan2(value, sqrt(16777216 - value * value));
         if (negative > 0) {
            angle = -angle;
         }

         return angle;
      }
   }

   /**
    * Arctangent in radians: negative arguments are mirrored, arguments above 1 are replaced by
    * their reciprocal and later complemented against π/2, and each reduction pass is undone by
    * adding π/6 after the rational approximation runs on the small remaining argument.
    */
   private static double atanApprox(double value) {
      int negative = 0;
      int inverted = 0;
      int reductions = 0;
      if (value < 0.0D) {
         value = -value;
         negative = 1;
      }

      if (value > 1.0D) {
         value = 1.0D / value;
         inverted = 1;
      }

      // Rotate the argument back by 30 degrees until it is below 15 degrees.
      while(value > 0.2617993877991494D) {
         ++reductions;
         // tan(a - 30°) = (t·√3 - 1) / (t + √3); each pass lowers the angle by π/6 and is counted
         // in reductions.
         value = (value * 1.7320508075688772D - 1.0D) * (1.0D / (value + 1.7320508075688772D));
      }

      double squared = value * value;
      double result = (0.55913709D / (squared + 1.4087812D) + 0.60310579D - squared * 0.05160454D) * value;

      for(; reductions > 0; --reductions) {
         result += 0.5235987755982988D;
      }

      if (inverted != 0) {
         result = 1.5707963267948966D - result;
      }

      if (negative != 0) {
         result = -result;
      }

      return result;
   }

   /**
    * Math-based counterpart of atan2 that returns signed angles; e.g. x = -1, y = -1 gives π - π/4
    * = 3π/4, which is 1536, negated to -1536, the same direction as 2560.
    */
   private static int atan2Exact(int x, int y) {
      if (x == 0) {
         if (y >= 0) {
            return 1024;
         } else {
            return 3072;
         }
      } else if (x > 0) {
         // Right half-plane: atan(y/x) scaled by 2048/π lies within ±1024.
         return (int)(2048.0D * atanApprox((double)y / x) / Math.PI);
      } else if (x < 0) {
         if (y < 0) {
            double radians = Math.PI - atanApprox((double)y / x);
            return -((int)(2048.0D * radians / Math.PI));
         } else {
            double radians = Math.PI - atanApprox(-((double)y) / x);
            return (int)(2048.0D * radians / Math.PI);
         }
      } else if (y < 0) {
         return -1024;
      } else {
         return 1024;
      }
   }

   /**
    * Returns the direction of the vector (x, y) in 0..4095, with +x at 0 and +y at 1024. The table
    * path folds the vector into the first octant, looks up the arctangent of smaller/larger and
    * mirrors the result back.
    */
   public static int atan2(int x, int y) {
      if (Settings.floatingPointTrig) {
         return atan2Exact(x, y);
      } else if (x == 0) {
         if (y >= 0) {
            return 1024;
         } else {
            return 3072;
         }
      } else {
         int index;
         int tableAngle;
         if (x > 0) {
            if (y >= 0) {
               if (x >= y) {
                  // The ratio smaller/larger is scaled to 0..1024; the products stay in int range
                  // while |x| and |y| are below 2097152. The doubled unsigned byte spans up to
                  // about 512, an eighth turn; e.g. x = 200, y = 100 reads atanTable[512].
                  index = y * 1024 / x;
                  return (atanTable[index] & 255) << 1;
               } else {
                  // Steeper than 45°: the lookup gives the angle from the +y axis, so it is
                  // subtracted from a quarter turn.
                  index = x * 1024 / y;
                  tableAngle = (atanTable[index] & 255) << 1;
                  return 1024 - tableAngle;
               }
            } else {
               int absY = -y;
               if (x >= absY) {
                  index = absY * 1024 / x;
                  tableAngle = (atanTable[index] & 255) << 1;
                  // Below the x axis the angle is measured back from a full turn, keeping results
                  // non-negative.
                  return 4096 - tableAngle;
               } else {
                  index = x * 1024 / absY;
                  tableAngle = (atanTable[index] & 255) << 1;
                  return 3072 + tableAngle;
               }
            }
         } else {
            // Left half-plane: with x negated, the octant results are mirrored around 2048 and
            // land between 1024 and 3072.
            x = -x;
            if (y >= 0) {
               if (x >= y) {
                  index = y * 1024 / x;
                  tableAngle = (atanTable[index] & 255) << 1;
                  return 2048 - tableAngle;
               } else {
                  index = x * 1024 / y;
                  tableAngle = (atanTable[index] & 255) << 1;
                  return 1024 + tableAngle;
               }
            } else {
               int absY = -y;
               if (x >= absY) {
                  index = absY * 1024 / x;
                  tableAngle = (atanTable[index] & 255) << 1;
                  return 2048 + tableAngle;
               } else {
                  index = x * 1024 / absY;
                  tableAngle = (atanTable[index] & 255) << 1;
                  return 3072 - tableAngle;
               }
            }
         }
      }
   }

   /**
    * Adds or subtracts whole turns until the magnitude is at most 2048; e.g. 5000 becomes 904 and
    * -3000 becomes 1096, while ±2048 are returned unchanged.
    */
   static int wrapAngle(int angle) {
      for(; (angle < 0 ? -angle : angle) > 2048; angle += -1 * (angle < 0 ? -1 : 1) * 4096) {
      }

      return angle;
   }

   /**
    * Builds the Euler half-angle quaternion from pitch and yaw with roll fixed at angle 0; pitch
    * enters as half of 4096 - pitch and yaw as half of yaw + 1024.
    */
   public static void setEulerQuaternion(int pitch, int yaw) {
      int halfPitch = 4096 - pitch >> 1;
      int halfYaw = yaw + 1024 >> 1;
      // Each term is cut to a 1024 scale so a product of three stays near 2^30; the >> 15 then
      // leaves components scaled by 32768.
      int cosPitch = cos(halfPitch) >> 2;
      int sinPitch = sin(halfPitch) >> 2;
      int cosYaw = cos(halfYaw) >> 2;
      int sinYaw = sin(halfYaw) >> 2;
      int cosRoll = cos(0) >> 2;
      int sinRoll = sin(0) >> 2;
      quaternion[3] = (short)(cosRoll * cosPitch * cosYaw + sinRoll * sinPitch * sinYaw >> 15);
      quaternion[0] = (short)(cosRoll * cosPitch * sinYaw - sinRoll * sinPitch * cosYaw >> 15);
      quaternion[2] = (short)(-(cosRoll * sinPitch * cosYaw + sinRoll * cosPitch * sinYaw) >> 15);
      quaternion[1] = (short)(sinRoll * cosPitch * cosYaw - cosRoll * sinPitch * sinYaw >> 15);
   }

   /**
    * Axis components multiply sin of the half angle and drop its 4096 scale, so they keep the
    * axis's own scale; w is cos of the half angle raised from 4096 to 32768 by << 3. E.g. angle
    * 2048 gives half angle 1024, whose sine is 4096 in the floating-point path, so x, y, z equal
    * the axis.
    */
   public static void setQuaternionAxisAngle(int angle, int axisX, int axisY, int axisZ) {
      int halfAngleTerm = sin(angle >> 1);
      quaternion[0] = (short)(axisX * halfAngleTerm >> 12);
      quaternion[1] = (short)(axisY * halfAngleTerm >> 12);
      quaternion[2] = (short)(axisZ * halfAngleTerm >> 12);
      quaternion[3] = (short)(cos(angle >> 1) << 3);
   }

   /**
    * Multiplies left by right in 32768-scaled x, y, z, w form with eight products. All terms are
    * computed before any write, so quaternion itself may be passed as either operand.
    */
   static void multiplyQuaternions(short[] left, short[] right) {
      long term0 = (left[3] + left[0]) * (right[3] + right[0]) >> 15;
      long term1 = (left[2] - left[1]) * (right[1] - right[2]) >> 15;
      long term2 = (left[3] - left[0]) * (right[1] + right[2]) >> 15;
      long term3 = (left[1] + left[2]) * (right[3] - right[0]) >> 15;
      long term4 = (left[0] + left[2]) * (right[0] + right[1]) >> 15;
      long term5 = (left[0] - left[2]) * (right[0] - right[1]) >> 15;
      long term6 = (left[3] + left[1]) * (right[3] - right[2]) >> 15;
      long term7 = (left[3] - left[1]) * (right[3] + right[2]) >> 15;
      quaternion[0] = (short)(term0 - (term4 + term5 + term6 + term7) / 2L);
      quaternion[1] = (short)(term2 + (term4 - term5 + term6 - term7) / 2L);
      quaternion[2] = (short)(term3 + (term4 - term5 - term6 + term7) / 2L);
      quaternion[3] = (short)(term1 + (-term4 - term5 + term6 + term7) / 2L);
   }

   /**
    * time/duration becomes a 0..32768 factor; time of 0 or less gives the start without dividing,
    * and time at or past duration copies the end exactly.
    */
   static void slerp(short[] from, int fromOffset, short[] to, int toOffset, int time, int duration) {
      short fromX = from[fromOffset + 0];
      short fromY = from[fromOffset + 1];
      short fromZ = from[fromOffset + 2];
      short fromW = from[fromOffset + 3];
      short toX = to[toOffset + 0];
      short toY = to[toOffset + 1];
      short toZ = to[toOffset + 2];
      short toW = to[toOffset + 3];
      int progress = 0;
      if (time > 0) {
         progress = time * 32768 / duration;
      }

      int factor = progress;
      if (progress > 32768) {
         factor = 32768;
      }

      if (factor == 0) {
         quaternion[0] = fromX;
         quaternion[1] = fromY;
         quaternion[2] = fromZ;
         quaternion[3] = fromW;
      } else if (factor == 32768) {
         quaternion[0] = toX;
         quaternion[1] = toY;
         quaternion[2] = toZ;
         quaternion[3] = toW;
      } else {
         int x = fromX;
         int y = fromY;
         int z = fromZ;
         int w = fromW;
         // Products are 2^30-scaled, so >> 18 yields a dot product scaled by 4096, the input scale
         // acos expects.
         int dot = x * toX + y * toY + z * toZ + w * toW >> 18;
         // Take the shorter path by flipping the start quaternion.
         if (dot < 0) {
            x = -x;
            y = -y;
            z = -z;
            w = -w;
            dot = -dot;
         }

         int fromWeight;
         int toWeight;
         // Near-parallel inputs (dot above 4086, about 0.998) and the non-spherical setting use
         // linear weights, so the division by sinAngle runs only for angles that are not tiny.
         if (dot <= 4086 && Settings.sphericalInterpolation) {
            // acos returns 4096ths of a turn; π/2048 converts to radians.
            double angle = acos(dot) * Math.PI / 2048.0D;
            double sinAngle = Math.sin(angle);
            fromWeight = (int)(Math.sin((32768 - factor) * angle / 32768.0D) * 32768.0D / sinAngle);
            toWeight = (int)(Math.sin(factor * angle / 32768.0D) * 32768.0D / sinAngle);
         } else {
            // Linear weights sum to 32768; e.g. factor 16384 averages the two quaternions.
            fromWeight = 32768 - factor;
            toWeight = factor;
         }

         quaternion[0] = (short)(x * fromWeight + toX * toWeight >> 15);
         quaternion[1] = (short)(y * fromWeight + toY * toWeight >> 15);
         quaternion[2] = (short)(z * fromWeight + toZ * toWeight >> 15);
         quaternion[3] = (short)(w * fromWeight + toW * toWeight >> 15);
      }

   }

   /**
    * Interpolates three components into lerpBuffer with the same factor as slerp; e.g. 0 to 1000
    * at time 1 of 4 gives progress 8192 and 1000·8192 >> 15 = 250.
    */
   static void lerp(short[] from, int fromOffset, short[] to, int toOffset, int time, int duration) {
      int fromX = from[fromOffset + 0];
      int fromY = from[fromOffset + 1];
      int fromZ = from[fromOffset + 2];
      int toX = to[toOffset + 0];
      int toY = to[toOffset + 1];
      int toZ = to[toOffset + 2];
      if (AnimLoader.enlarged) {
         // Both endpoints grow by 1%, truncating toward zero; e.g. 250 becomes 252.
         fromX = fromX * 101 / 100;
         fromY = fromY * 101 / 100;
         fromZ = fromZ * 101 / 100;
         toX = toX * 101 / 100;
         toY = toY * 101 / 100;
         toZ = toZ * 101 / 100;
      }

      int progress = 0;
      if (time > 0) {
         progress = time * 32768 / duration;
      }

      int factor = progress;
      if (progress > 32768) {
         factor = 32768;
      }

      // Progress at or past the end snaps to the target instead of extrapolating.
      if (factor == 32768) {
         lerpBuffer[0] = (short)toX;
         lerpBuffer[1] = (short)toY;
         lerpBuffer[2] = (short)toZ;
      } else {
         lerpBuffer[0] = (short)(fromX + ((toX - fromX) * progress >> 15));
         lerpBuffer[1] = (short)(fromY + ((toY - fromY) * progress >> 15));
         lerpBuffer[2] = (short)(fromZ + ((toZ - fromZ) * progress >> 15));
      }

   }

   /**
    * Moves step·10/1024 of the way from from to to along the shorter arc, working from the lower
    * endpoint and complementing the weight when from is higher. E.g. from 4000 to 100 at step 50:
    * span 196 backwards, weight 524, 100 + (-102704 >> 10) = -1, between the two across 0.
    */
   static int lerpAngle(int from, int to, int step) {
      int high;
      int low;
      if (from < to) {
         low = from;
         high = to;
      } else {
         low = to;
         high = from;
      }

      int direction = 1;
      int span;
      if ((span = high - low) > 2048) {
         span = 4096 - span;
         direction = -1;
      }

      int weight = step * 10;
      if (from == high) {
         weight = 1024 - weight;
      }

      return wrapAngle(low + (direction * (span * weight) >> 10));
   }

   /**
    * Advances by step·10/1024 of the gap, without wrapping. When that rounds to zero for a
    * positive step and a real gap, a one-unit move is forced so repeated calls still arrive; e.g.
    * 0 to 50 at step 1 gives 500 >> 10 = 0, replaced by 1.
    */
   static int stepAngle(int from, int to, int step) {
      int delta;
      if ((delta = (to - from) * step * 10 >> 10) == 0 && step > 0 && from != to) {
         delta = to - from < 0 ? -1 : 1;
      }

      return from + delta;
   }

   /**
    * Returns first - second wrapped by wrapAngle, keeping the sign; e.g. 100 and 4000 give -3900,
    * wrapped to 196.
    */
   static int angleDifference(int first, int second) {
      int difference;
      if ((difference = wrapAngle(first - second)) > 2048) {
         difference = 4096 - difference;
      }

      return difference;
   }

   /**
    * Subtracts increasing integers from about half the value; the result rounds rather than
    * floors, e.g. 9 gives 3, 8 gives 3, 3 gives 2, and negatives give 0.
    */
   private static int integerSqrtSmall(int value) {
      int root = 0;
      int remaining;
      for(remaining = value + 1 >> 1; remaining > root; remaining -= root++) {
      }

      return root;
   }

   /**
    * Floor square root found bit by bit from 2^15 down to 2^0, so results reach at most 65535.
    * Values below 32 go to integerSqrtSmall, which rounds, so sqrt(3) is 2 while sqrt(35) is 5.
    */
   public static int sqrt(int value) {
      if (value < 32) {
         return integerSqrtSmall(value);
      } else {
         int root = 0;
         int shift = 15;
         int bit = 32768;

         do {
            // (bit + 2·root) << shift equals (root + bit)² - root², the growth of the square if
            // this bit is set.
            int trial = bit + root + root << shift;
            if (value >= trial) {
               value -= trial;
               root += bit;
            }

            bit >>= 1;
            --shift;
         } while(shift >= 0);

         return root;
      }
   }

   /**
    * Seeds from the low 32 bits of the clock, so sequences differ between runs.
    */
   static void seedRandom() {
      setRandomSeed((int)System.currentTimeMillis());
   }

   /**
    * Only the first state word depends on the seed; the other three are fixed constants.
    */
   private static void setRandomSeed(int seed) {
      randState0 = seed;
      randState1 = 842502087L;
      randState2 = 3579807591L;
      randState3 = 273326509L;
   }

   // Xorshift generator; results are non-negative and never Integer.MAX_VALUE.
   private static int nextRandom() {
      long mixed = randState0 ^ randState0 << 11;
      randState0 = randState1;
      randState1 = randState2;
      randState2 = randState3;
      randState3 = randState3 ^ randState3 >> 19 ^ (mixed ^ mixed >> 8);
      long result = randState3 & 2147483647L;
      return result == 2147483647L ? nextRandom() : (int)result;
   }

   /**
    * Returns a value from min to max - 1, swapping reversed bounds first; e.g. 5 and 8 give 5 + r
    * % 3, one of 5, 6 or 7. Equal bounds return that bound without drawing.
    */
   static int randomInRange(int min, int max) {
      int value;
      if (min > max) {
         value = min;
         min = max;
         max = value;
      }

      if (min == max) {
         return min;
      }

      value = (int)(min + nextRandom() % (long)(max - min));
      if (value < min) {
         value = min;
      }

      if (value > max - 1) {
         value = max - 1;
      }

      return value;
   }

   /**
    * Transforms the origin through projection × inverse camera transform × translation to the
    * point, then divides by w. Returns false, leaving screenX and screenY unchanged, when the
    * transformed z is not positive.
    */
   public static boolean projectToScreen(int worldX, int worldY, int worldZ) {
      projectedPoint[0] = 0.0F;
      projectedPoint[1] = 0.0F;
      projectedPoint[2] = 0.0F;
      projectedPoint[3] = 1.0F;
      if (camera == null) {
         camera = GameCanvas.camera;
      }

      // getProjection overwrites projectionTransform each call, so the postMultiply below does not
      // build up across calls.
      camera.getProjection(projectionTransform);
      viewTransform.set(GameCanvas.cameraTransform);
      viewTransform.invert();
      // Game axes map to (x, z, -y) in the scene, scaled by Settings.scale.
      viewTransform.postTranslate(worldX * Settings.scale, worldZ * Settings.scale, -worldY * Settings.scale);
      projectionTransform.postMultiply(viewTransform);
      projectionTransform.transform(projectedPoint);
      if (projectedPoint[2] > 0.0F) {
         float normalizedX = projectedPoint[0] / projectedPoint[3];
         float normalizedY = projectedPoint[1] / projectedPoint[3];
         // Normalised -1..1 spans the viewport, with y flipped so +1 is the top edge; e.g.
         // normalizedX 0 lands at viewportX + viewportWidth/2.
         screenX = GameCanvas.viewportX + (int)((1.0F + normalizedX) * 0.5F * GameCanvas.viewportWidth);
         screenY = GameCanvas.viewportY + (int)((1.0F - normalizedY) * 0.5F * GameCanvas.viewportHeight);
         return true;
      } else {
         return false;
      }
   }

   // Returns the distance from the point to the line through the two points and stores the foot point in closestPoint.
   public static int pointToLineDistance(int x1, int y1, int z1, int x2, int y2, int z2, int px, int py, int pz) {
      int dx = x2 - x1;
      int dy = y2 - y1;
      int dz = z2 - z1;
      int lengthSquared = dx * dx + dy * dy + dz * dz;
      // t is not clamped to the segment, so the foot can lie beyond either end; e.g. (0,0,0),
      // (10,0,0) and point (20,5,0) give t = 2, foot (20,0,0), distance 5.
      float t = (float)((px - x1) * (x2 - x1) + (py - y1) * (y2 - y1) + (pz - z1) * (z2 - z1)) / lengthSquared;
      int footX = (int)(x1 + t * (x2 - x1));
      int footY = (int)(y1 + t * (y2 - y1));
      int footZ = (int)(z1 + t * (z2 - z1));
      int offsetX = px - footX;
      int offsetY = py - footY;
      int offsetZ = pz - footZ;
      int distance = sqrt(offsetX * offsetX + offsetY * offsetY + offsetZ * offsetZ);
      closestPoint[0] = footX;
      closestPoint[1] = footY;
      closestPoint[2] = footZ;
      return distance;
   }

   /**
    * No root is taken; e.g. (0,0) and (3,4) give 25.
    */
   public static int squaredDistance(int x1, int y1, int x2, int y2) {
      return (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2);
   }

   static {
      short[] initialQuaternion = {0, 0, 0, -32768};
      new Transform();
      scratchTransformA = new Transform();
      scratchTransformB = new Transform();
      new UtilityHolder();
      matrix = new float[16];
      vector4 = new float[4];
      vector3 = new float[3];
      // Tables stay null until loadTables fills them.
      cosineTable = null;
      atanTable = null;
      // Output buffers are allocated once and shared by every call.
      quaternion = new short[4];
      lerpBuffer = new short[3];
      tableLoaded = false;
      camera = null;
      projectedPoint = new float[4];
      projectionTransform = new Transform();
      viewTransform = new Transform();
      screenX = 0;
      screenY = 0;
      closestPoint = new int[3];
   }
}
