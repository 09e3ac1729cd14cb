<script type="text/javascript">
function toggle(node) {
	var list = node.parentNode.getElementsByTagName('ul')[0];
	if (list) {
		list.style.display = list.style.display == 'none' ? '' : 'none';
	}
}
function closeAll() {
	var lists = document.getElementsByTagName('ul');
	for (var i = 0; i < lists.length; i++) {
		if (lists[i].parentNode.tagName == 'LI') {
			lists[i].style.display = 'none';
		}
	}
	var nodes = document.getElementsByTagName('span');
	for (var j = 0; j < nodes.length; j++) {
		nodes[j].onclick = function() { toggle(this); };
	}
}
</script>
