# Stage 1, map /map/1.m. Run by start.s (new game) and by loading a save with stageID 1.
# Main quest 0 not started yet (event <= 0) means a new game: place the hero and show the opening.
set stageID 1
33 "村外"                   # new scene: this title slides in, actors cleared, hero re-added
35 "/1.m"                   # map /map/1.m (32x24 tiles of 16 px)
if 128 true 0
  38 80 288 "r"             # hero box at pixel (80,288): tile (5,18), on the path, facing right
end
34 false                   # enter: minimap /stage/1.sm, battle images; waits for the loading screen
if 128 true 0
  39 "老人" "你终于醒了。村外最近不太平，出门要小心。" "" false
  41 "方向键移动，5键攻击，左软键打开菜单。"
  129 true 0 "出村" "到村外看看。" "无"
end
