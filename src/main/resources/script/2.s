# Stage 2, map /map/2.m (24 x 22 tiles): the demon's cave. zhi22 = 0 when just arrived from cave.s.
set stageID 2
33 "魔王洞"
35 "/2.m"
if 128 false 22
  38 192 304 "u"            # entrance: tile (12,19), facing up
end
48 30 202 "d" 176 48        # 魔王 (boss, kills the hero with one hit); comes down at once
36 8 19 "end.s"             # the glowing tile left of the entrance
42 "/music/2.mid"
34 false
if 128 false 22
  set zhi22 1
  64 184 160 8 true         # the camera pans to the boss (state 13); the hero's view is kept
  95 800                    # a moment (state 19)
  52 30 "d" 2 32            # the boss steps forward (scripted moves, state 20)
  65 8 false                # the camera pans back to the hero's view
  39 "旁白" "魔王就在洞穴深处！左边发光的地方好像是另一条路。" "" false
end
