// Game-wide constants.
final class Config {
   // Animation time added by each AnimLoader.update (clip key times count these steps).
   static int frameStep = 1;
}
