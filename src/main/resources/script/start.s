# New game (main menu entry 0; also a loaded slot whose stageID is 0).
# The hero starts in stage 1: its script enters the level.
32 "1.s" false
