# Tile script on the glowing tile (8,19) of stage 2: the end of this version.
39 "旁白" "你从魔王眼皮底下溜了出去……" "" false
105                         # "to be continued" screen (state 23); any key goes back to the title
