/*
 * Command words a remote can send in a DACP control URL path.
 */
package eu.talvirix.remote;

enum DacpCommand {
	BEGINFF,
	BEGINREW,
	MUTETOGGLE,
	NEXTITEM,
	PREVITEM,
	PAUSE,
	PLAYPAUSE,
	PLAY,
	STOP,
	PLAYRESUME,
	SHUFFLE_SONGS,
	VOLUMEDOWN,
	VOLUMEUP,
	RESTARTITEM,
	SETPROPERTY
}
