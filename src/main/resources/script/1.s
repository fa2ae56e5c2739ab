# Stage 1, map /map/1.m (48 x 24 tiles). Run by start.s (new game) and by loading a save with stageID 1.
# Main quest 0 not started yet (event <= 0) means a new game: place the hero and show the opening.
set stageID 1
33 "村外"                   # new scene: this title slides in, actors cleared, hero re-added
35 "/1.m"                   # map /map/1.m
if 128 true 0
  38 80 288 "r"             # hero box at pixel (80,288): tile (5,18), on the path, facing right
end
# the village: two NPCs just above the path (talk facing up), two just below (facing down). The hero
# (box y 288-300) passes between the rows (264-280 and 300-316) and can talk to both from anywhere between.
48 10 10 "d" 72 264         # 村长: quest "除妖" (side quest 0)
48 11 11 "u" 72 300         # 商人: shop
48 12 12 "d" 136 264        # 宝石匠: gives gems once, then gem inlay
48 17 17 "u" 136 300        # 铁匠: gives stones and a helmet once, then strengthen
# monsters east of the village (outside both views at the start)
48 1 200 "l" 368 272        # 小妖
48 2 200 "l" 416 320
48 3 200 "l" 448 240
48 20 201 "d" 656 48        # 狼妖 in the north-east corner; its death script is wolf.s
36 46 18 "cave.s"           # east end of the path: on to the cave (stage 2)
42 "/music/1.mid"
34 false                   # enter: minimap /stage/1.sm, battle images; waits for the loading screen
if 128 true 0
  39 "老人" "你终于醒了。村外最近不太平，出门要小心。" "" false
  41 "方向键移动，5键攻击，左软键打开菜单。"
  80 500 false              # pocket money for the shop
  83 0 false                # a 剑1 in the bag
  129 true 0 "出村" "沿着大路往东走，去村外看看。" "500金币 1000经验"
end
