# Tile script on the glowing tile (8,19) of stage 2: the end of this version.
39 "旁白" "你从魔王眼皮底下溜了出去……" "" false
51 "l" 2 16 false           # the hero slips away to the left (scripted moves, state 20)
53 [30] "u" 2 16            # the boss turns back into the cave
54 [-1 30] ["l" "u"] [2 2] [16 16]   # both go on their ways
67 184 176                  # the view jumps onto the cave (camera points keep every view inside the map)
66 32 0 4 false             # and drifts right (state 13)
93 "魔王仍在洞中。\n冒险才刚刚开始……" false   # text crawl (state 24); it stays until the screen below
105                         # "to be continued" screen (state 23); any key goes back to the title
