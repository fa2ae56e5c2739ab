# Tile script at the east end of the path (tile 46,18): finishes main quest 0 and moves on to stage 2.
if 131 true 0
  130 true 0
  134 true 0                # 500 gold, 1000 exp
end
39 "旁白" "前面就是魔王洞。" "" false
set zhi22 0                 # 2.s places the hero at the entrance
32 "2.s" true               # the next stage, with the loading screen
