/* Stand-in for vmsbus2 (replacement library): the audio part's export for the conversation module. */
#ifndef VMSBUS2_AUDIO_H
#define VMSBUS2_AUDIO_H

/* Play length of an AMR-NB file ("#!AMR\n" + storage-format frames) in whole seconds, rounded up; 0 if not playable. */
int amr_play_seconds(const unsigned char *data, int len);

#endif
