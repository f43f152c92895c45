/* Engine constants shown by the settings entry "engine_constants". */
#define BRILANEX_RESULTS_LENGTH      33   /* 4 segments x 8 ints + status */
#define BRILANEX_SEGMENT_LENGTH      8    /* 4 colour values, 2 coordinates, tag, checksum */
#define BRILANEX_STATUS_INDEX        32
#define BRILANEX_STATUS_COMPLETE     4
#define BRILANEX_COLOR_STEP          32   /* colour value / 32 = palette index 0..6 */
#define BRILANEX_DETECT_PARAMS       12   /* dark, bright, optimum min, optimum max per channel */
