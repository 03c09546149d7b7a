/* Stand-in for the app's native player, the libMPlayer.so half (PlayerJNI): see mplayerLib.c. */
#define MPLAYER
#include "mplayerLib.c"
